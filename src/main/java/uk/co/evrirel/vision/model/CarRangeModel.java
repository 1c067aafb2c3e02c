/*
 * A record for one car range entry read from JSON; flags such as testdriveable are kept as
 * strings, and displayorder is kept as a nullable Integer.
 */
package uk.co.evrirel.vision.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class CarRangeModel {

    @JsonProperty("group")
    public String group;

    @JsonProperty("code")
    public String code;

    @JsonProperty("description")
    public String description;

    @JsonProperty("testdriveable")
    public String testdriveable;

    @JsonProperty("servicebookable")
    public String serviceBookable;

    @JsonProperty("brochureavailable")
    public String brochureAvailable;

    @JsonProperty("displayorder")
    public Integer displayorder;

    @JsonProperty("roiavailable")
    public String roiAvailable;

    public CarRangeModel() {

    }

    @Override
    public String toString() {
        // Returns the description, or null if the JSON had none.
        return description;
    }
}
