/*
 * Describes one dealer: its name and centre mapped from JSON, a distance, and map-marker fields
 * filled in by callers. Street, coordinates, address and hours are all taken from the first entry
 * of the centre's location list, and later entries are never read. Coordinate and street getters
 * turn any failure into a default value. The sales and service hour lists are built once and
 * cached in transient fields.
 */
package uk.co.evrirel.vision.model.dealers;

import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Dealer implements Serializable {
    private static final long serialVersionUID = -4103160818809329582L;

    public static final int MAX_NUM_OF_DEALERS = 4;

    public double distance;

    @JsonProperty("dealerName")
    public String dealerName;

    @JsonProperty("centre")
    public DealerCentre dealerCentre;

    public String letterInMap;

    public int resourceBackgroundInMap;

    public String idMarkerMap;

    /**
     * Both hour caches are transient, so they are not serialized; after deserialization they are
     * null and get rebuilt on first access.
     */
    private transient List<Pair<String, String>> salesHours;

    private transient List<Pair<String, String>> serviceHours;

    /**
     * A null centre, an empty location list or a null address throws inside the try and yields "".
     * A present address with a null street returns null.
     */
    public String getStreet() {
        String street = "";
        try {
            DealerCentreLocation dealerCentreLocation = dealerCentre.getCentreLocations().get(0);
            street = dealerCentreLocation.getAddress().street;
        } catch (Exception e) {

        }
        return street;
    }

    /**
     * Returns null when the first location cannot be reached; otherwise a new LatLng from that
     * location's coordinates.
     */
    public LatLng getLatLng() {
        LatLng latLng = null;
        try {
            DealerCentreLocation dealerCentreLocation = dealerCentre.getCentreLocations().get(0);
            latLng = new LatLng(dealerCentreLocation.getLatitude(), dealerCentreLocation.getLongitude());
        } catch (Exception e) {
        }
        return latLng;
    }

    /**
     * Returns 0 when the centre or its first location is missing, the same value a location at
     * latitude 0 would give.
     */
    public double getLatitude() {
        double latitude = 0;
        try {
            DealerCentreLocation dealerCentreLocation = dealerCentre.getCentreLocations().get(0);
            latitude = dealerCentreLocation.getLatitude();
        } catch (Exception e) {
        }
        return latitude;
    }

    public double getLongitude() {
        double longitude = 0;
        try {
            DealerCentreLocation dealerCentreLocation = dealerCentre.getCentreLocations().get(0);
            longitude = dealerCentreLocation.getLongitude();
        } catch (Exception e) {
        }
        return longitude;
    }

    /**
     * The first call scans every open-hour entry of the first location, and a later SALES entry
     * replaces an earlier one. If there is none, the empty list is cached too, so later changes to
     * dealerCentre are not seen. getCentreLocations never returns null, so the size check is
     * enough there.
     */
    public List<Pair<String, String>> getSalesHours() {
        if (salesHours != null) return salesHours;

        salesHours = new ArrayList<>();

        if (dealerCentre != null && dealerCentre.getCentreLocations().size() > 0 &&
                dealerCentre.getCentreLocations().get(0).getOpenHours() != null) {
            for (CentreOpenHour openHour :
                    dealerCentre.getCentreLocations().get(0).getOpenHours()) {
                if (TextUtils.equals(openHour.type, CentreOpenHour.TYPE_SALES)) {
                    // Takes the grouped rows of that entry, such as MON - FRI paired with its
                    // hours, built and cached by CentreOpenHour.
                    salesHours = openHour.getOpenHoursGrouped();
                }
            }
        }

        return salesHours;
    }

    /**
     * Works like getSalesHours but selects entries of type SERVICE, with the last match winning
     * and an empty result cached.
     */
    public List<Pair<String, String>> getServiceHours() {
        if (serviceHours != null) return serviceHours;

        serviceHours = new ArrayList<>();

        if (dealerCentre != null && dealerCentre.getCentreLocations().size() > 0 &&
                dealerCentre.getCentreLocations().get(0).getOpenHours() != null) {
            for (CentreOpenHour openHour :
                    dealerCentre.getCentreLocations().get(0).getOpenHours()) {
                if (TextUtils.equals(openHour.type, CentreOpenHour.TYPE_SERVICE)) {
                    serviceHours = openHour.getOpenHoursGrouped();
                }
            }
        }
        return serviceHours;
    }

    /**
     * Returns null when there is no centre or no location; otherwise the first location's address,
     * which may itself be null.
     */
    public CentreAddress getAddress() {
        return (dealerCentre != null && dealerCentre.getCentreLocations().size() > 0) ?
                dealerCentre.getCentreLocations().get(0).getAddress() : null;
    }

    public LatLng getPosition() {
        return getLatLng();
    }
}
