package uk.co.evrirel.vision.model.brochure;

import java.io.Serializable;

/**
 * Position of a feature on its page. A new instance is at 0, 0.
 */
public class Coordinates implements Serializable {
    private static final long serialVersionUID = 1L;

    private float x;
    private float y;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
