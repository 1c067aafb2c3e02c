/*
 * A plain address record whose public fields map to the JSON property names in the annotations. It
 * comes with a builder that fills in one instance field by field.
 */
package uk.co.evrirel.vision.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class Address {

    @JsonProperty("simpleAddress")
    public String simpleAddress;

    @JsonProperty("postCode")
    public String postCode;

    @JsonProperty("town")
    public String town;

    @JsonProperty("houseFlatNumber")
    public String houseFlatNumber;

    @JsonProperty("street")
    public String street;

    @JsonProperty("county")
    public String county;

    @JsonProperty("district")
    public String district;

    @JsonProperty("premise")
    public String premise;

    @JsonProperty("postcodeArea")
    public String postcodeArea;

    @JsonProperty("country")
    public String country;

    public Address() {

    }

    @Override
    public String toString() {
        // Returns only simpleAddress, which stays null when it was never set, for example when
        // JSON omitted it or the builder never called setSimpleAddress.
        return simpleAddress;
    }

    /**
     * Each setter writes into the single Address the builder created when it was constructed, and
     * returns the builder so calls can be chained.
     */
    public static class Builder {
        Address mAddress = new Address();

        public Builder setCounty(String county) {
            mAddress.county = county;
            return this;
        }

        public Builder setPremise(String premise) {
            mAddress.premise = premise;
            return this;
        }

        public Builder setDistrict(String district) {
            mAddress.district = district;
            return this;
        }

        public Builder setStreet(String street) {
            mAddress.street = street;
            return this;
        }

        public Builder setTown(String town) {
            mAddress.town = town;
            return this;
        }

        public Builder setSimpleAddress(String simpleAddress) {
            mAddress.simpleAddress = simpleAddress;
            return this;
        }

        public Builder setCountry(String country) {
            mAddress.country = country;
            return this;
        }

        public Builder setHouseFlatNumber(String houseFlatNumber) {
            mAddress.houseFlatNumber = houseFlatNumber;
            return this;
        }

        public Builder setPostCode(String postCode) {
            mAddress.postCode = postCode;
            return this;
        }

        public Builder setPostcodeArea(String postcodeArea) {
            mAddress.postcodeArea = postcodeArea;
            return this;
        }

        /**
         * Returns the same instance on every call, so setter calls made after build() also change
         * any Address already returned by this builder.
         */
        public Address build() {
            return mAddress;
        }
    }
}
