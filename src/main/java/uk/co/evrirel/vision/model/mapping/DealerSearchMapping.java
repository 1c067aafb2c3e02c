/*
 * Holds the "dealers" array of a dealer search response as DealersSearch objects.
 */
package uk.co.evrirel.vision.model.mapping;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

import uk.co.evrirel.vision.model.dealers.DealersSearch;

/**
 * Class mapping for dealer search.
 */
public class DealerSearchMapping {


    @JsonProperty("dealers")
    public List<DealersSearch> dealersSearches;


}
