package uk.co.evrirel.vision.model.brochure;

import java.io.Serializable;
import java.util.List;

/**
 * The image URLs of a gallery feature.
 */
public class MultiImageFeature implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> images;

    public List<String> getImages() {
        return images;
    }
}
