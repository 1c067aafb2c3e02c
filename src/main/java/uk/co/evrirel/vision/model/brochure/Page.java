package uk.co.evrirel.vision.model.brochure;

import java.io.Serializable;
import java.util.List;

/**
 * One brochure page: the AR target it is recognised by and the features shown on it. Field names
 * are the JSON keys.
 */
public class Page implements Serializable {
    private static final long serialVersionUID = 1L;

    private String markerName;
    private List<Feature> features;

    public String getMarkerName() {
        return markerName;
    }

    public List<Feature> getFeatures() {
        return features;
    }
}
