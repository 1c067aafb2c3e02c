package uk.co.evrirel.vision.model.brochure;

import java.io.Serializable;
import java.util.List;

/**
 * One table row; the first row of a table is its header.
 */
public class Row implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Cell> cells;

    public List<Cell> getCells() {
        return cells;
    }
}
