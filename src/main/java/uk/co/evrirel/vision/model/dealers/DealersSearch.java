/*
 * Result row of a dealer search, mapped from JSON, with a name, code, type, distance and a link to
 * nearest centres. The nested Location holds raw coordinates that getLocation turns into a map
 * LatLng. The dealer field is filled in separately by callers.
 */
package uk.co.evrirel.vision.model.dealers;

import com.google.android.gms.maps.model.LatLng;

import org.codehaus.jackson.annotate.JsonProperty;

public class DealersSearch {

    @JsonProperty("dealerCode")
    public String dealerCode;

    @JsonProperty("name")
    public String name;

    @JsonProperty("nearestCentresURL")
    public String nearestCentresURL;

    @JsonProperty("type")
    public String type;

    @JsonProperty("location")
    private Location location;

    @JsonProperty("distance")
    public double distance;

    public Dealer dealer;

    /**
     * Builds a new LatLng on each call, or returns null when no location was mapped.
     */
    public LatLng getLocation() {
        return location != null ? new LatLng(location.latitude, location.longitude) : null;
    }

    /**
     * Returns only the name, which may be null.
     */
    @Override
    public String toString() {
        return name;
    }

    static class Location {
        public double latitude;
        public double longitude;
    }
}
