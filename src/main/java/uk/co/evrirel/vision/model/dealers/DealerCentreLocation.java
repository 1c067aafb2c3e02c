/*
 * Serializable bean for one physical location of a dealer centre, mapped from JSON by explicit
 * keys, some of which differ from the field names. It carries an address, a postcode area, lists
 * of typed opening hours, coordinates, grid references and service flags. Dealer uses only the
 * address, coordinates and open-hour lists, always from a centre's first location. The flags and
 * ids are boxed, so null means the value was not supplied.
 */
package uk.co.evrirel.vision.model.dealers;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class DealerCentreLocation implements Serializable{
	private static final long serialVersionUID = 7161014984750849368L;
    /**
     * Maps the single object under "postCodeArea", despite the plural field name.
     */
    @JsonProperty("postCodeArea")
    private PostCodeArea postCodeAreas;
    /**
     * Mapped from "centreOpenHours". It stays null when the key is absent, which is why Dealer
     * checks it for null before iterating.
     */
    @JsonProperty("centreOpenHours")
    private List<CentreOpenHour> openHours;
    @JsonProperty("address")
    private CentreAddress address;
    @JsonProperty("authorisedRepairer")
    private Boolean authorisedRepairer;
    @JsonProperty("bodyShop")
    private Boolean bodyShop;
    @JsonProperty("dealerCentreId")
    private Integer dealerCentreId;
    @JsonProperty("epyxSiteref")
    private Integer epyxSiteref;
    @JsonProperty("gridEast")
    private Integer gridEast;
    @JsonProperty("gridNorth")
    private Integer gridNorth;
    /**
     * Unlike the boxed fields, latitude and longitude are primitive doubles, so a missing value
     * reads as 0.0 and a Dealer built from it yields LatLng(0, 0).
     */
    @JsonProperty("latitude")
    private double latitude;
    @JsonProperty("locationId")
    private Integer locationId;
    @JsonProperty("longitude")
    private double longitude;
    @JsonProperty("newCarSales")
    private Boolean newCarSales;
    @JsonProperty("r8Dealer")
    private Boolean r8Dealer;
    @JsonProperty("r8Servicing")
    private Boolean r8Servicing;
    @JsonProperty("usedCarSales")
    private Boolean usedCarSales;
    @JsonProperty("accidentRepairCenter")
    private Boolean accidentRepairCenter;
    @JsonProperty("type")
    private String type;
    /**
     * These opening strings are separate, plain-text values, unrelated to the structured
     * centreOpenHours list used by Dealer's hour getters.
     */
    @JsonProperty("sales_opening")
    private String salesOpening;
    @JsonProperty("service_opening")
    private String serviceOpening;

    /**
     * Boxed Boolean getters return null when the flag was not supplied, so unboxing the result
     * into a boolean would throw NullPointerException.
     */
    public Boolean getAuthorisedRepairer() {
        return authorisedRepairer;
    }

    public void setAuthorisedRepairer(Boolean authorisedRepairer) {
        this.authorisedRepairer = authorisedRepairer;
    }

    public Boolean getBodyShop() {
        return bodyShop;
    }

    public void setBodyShop(Boolean bodyShop) {
        this.bodyShop = bodyShop;
    }

    public Integer getDealerCentreId() {
        return dealerCentreId;
    }

    public void setDealerCentreId(Integer dealerCentreId) {
        this.dealerCentreId = dealerCentreId;
    }

    public Integer getEpyxSiteref() {
        return epyxSiteref;
    }

    public void setEpyxSiteref(Integer epyxSiteref) {
        this.epyxSiteref = epyxSiteref;
    }

    public Integer getGridEast() {
        return gridEast;
    }

    public void setGridEast(Integer gridEast) {
        this.gridEast = gridEast;
    }

    public Integer getGridNorth() {
        return gridNorth;
    }

    public void setGridNorth(Integer gridNorth) {
        this.gridNorth = gridNorth;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public Integer getLocationId() {
        return locationId;
    }

    public void setLocationId(Integer locationId) {
        this.locationId = locationId;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Boolean getNewCarSales() {
        return newCarSales;
    }

    public void setNewCarSales(Boolean newCarSales) {
        this.newCarSales = newCarSales;
    }

    public Boolean getR8Dealer() {
        return r8Dealer;
    }

    public void setR8Dealer(Boolean r8Dealer) {
        this.r8Dealer = r8Dealer;
    }

    public Boolean getR8Servicing() {
        return r8Servicing;
    }

    public void setR8Servicing(Boolean r8Servicing) {
        this.r8Servicing = r8Servicing;
    }

    public Boolean getUsedCarSales() {
        return usedCarSales;
    }

    public void setUsedCarSales(Boolean usedCarSales) {
        this.usedCarSales = usedCarSales;
    }

    public Boolean getAccidentRepairCenter() {
        return accidentRepairCenter;
    }

    public void setAccidentRepairCenter(Boolean accidentRepairCenter) {
        this.accidentRepairCenter = accidentRepairCenter;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSalesOpening() {
		return salesOpening;
	}

	public void setSalesOpening(String salesOpening) {
		this.salesOpening = salesOpening;
	}

	public String getServiceOpening() {
		return serviceOpening;
	}

	public void setServiceOpening(String serviceOpening) {
		this.serviceOpening = serviceOpening;
	}

	public PostCodeArea getPostCodeAreas() {
        return postCodeAreas;
    }

    public void setPostCodeAreas(PostCodeArea postCodeAreas) {
        this.postCodeAreas = postCodeAreas;
    }

    /**
     * Returns the stored list itself, or null, with no empty-list fallback as in
     * DealerCentre.getCentreLocations.
     */
    public List<CentreOpenHour> getOpenHours() {
        return openHours;
    }

    public void setOpenHours(List<CentreOpenHour> openHours) {
        this.openHours = openHours;
    }

    public CentreAddress getAddress() {
        return address;
    }

    public void setAddress(CentreAddress address) {
        this.address = address;
    }
}
