/*
 * Serializable dealer centre record whose public fields come from JSON keys of the same name. The
 * location list is private and reached only through getCentreLocations. Dealer reads its position,
 * address and hours from the first entry of that list.
 */
package uk.co.evrirel.vision.model.dealers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class DealerCentre  implements Serializable {

    @JsonProperty("id")
    public Integer id;
    @JsonProperty("type")
    public String type;
    @JsonProperty("url")
    public String url;
    @JsonProperty("emailAddress")
    public String emailAddress;
    @JsonProperty("telephone")
    public String telephone;
    @JsonProperty("fax")
    public String fax;
    @JsonProperty("externalID")
    public String externalID;
    @JsonProperty("centreName")
    public String centreName;
    @JsonProperty("centreLocations")
    private List<DealerCentreLocation> centreLocations;

    /**
     * Never returns null: a missing list is replaced by a new empty list stored in the field.
     * Later calls therefore return that same list, and Dealer's size checks cannot fail on null.
     */
    public List<DealerCentreLocation> getCentreLocations() {
        if (centreLocations == null) {
            centreLocations = new ArrayList<DealerCentreLocation>();
        }
        return centreLocations;
    }
}
