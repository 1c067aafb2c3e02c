/*
 * Serializable postcode area record, with each public field mapped from the JSON key of the same
 * name. Its latitude and longitude are boxed Integers, unlike the double coordinates in
 * DealerCentreLocation.
 */
package uk.co.evrirel.vision.model.dealers;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class PostCodeArea implements Serializable {

    @JsonProperty("id")
    public Integer id;

    @JsonProperty("areaName")
    public String areaName;

    @JsonProperty("county")
    public String county;

    @JsonProperty("latitude")
    public Integer latitude;

    @JsonProperty("longitude")
    public Integer longitude;

    @JsonProperty("postcodeAreaCode")
    public String postcodeAreaCode;

    @JsonProperty("type")
    public String type;
}
