/*
 * Serializable address record for a dealer centre location, with one public string per JSON key of
 * the same name. Dealer.getStreet and Dealer.getAddress reach it through the first centre
 * location.
 */
package uk.co.evrirel.vision.model.dealers;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class CentreAddress implements Serializable {

    @JsonProperty("address2")
    public String address2;

    @JsonProperty("address3")
    public String address3;

    @JsonProperty("country")
    public String country;

    @JsonProperty("county")
    public String county;

    @JsonProperty("district")
    public String district;

    @JsonProperty("houseFlatNumber")
    public String houseFlatNumber;

    @JsonProperty("id")
    public String id;

    @JsonProperty("postCode")
    public String postCode;

    @JsonProperty("postcodeArea")
    public String postcodeArea;

    @JsonProperty("premise")
    public String premise;

    @JsonProperty("simpleAddress")
    public String simpleAddress;

    @JsonProperty("street")
    public String street;

    @JsonProperty("town")
    public String town;

}
