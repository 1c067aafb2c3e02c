/*
 * Holds the "options" array of a JSON response as a list of CarRangeModel entries.
 */
package uk.co.evrirel.vision.model.mapping;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

import uk.co.evrirel.vision.model.CarRangeModel;

/**
 * Class mapping range models.
 */
public class RangeModelMapping {

    @JsonProperty("options")
    public List<CarRangeModel> carRangeModels;

}
