package uk.co.evrirel.vision.model.brochure;

import java.io.Serializable;
import java.util.List;

/**
 * The content of a table: its rows, the tab label (subType, or carTrimLine when that is empty) and
 * the copy shown under it.
 */
public class TableItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String copy;
    private String subType;
    private String carTrimLine;
    private List<Row> rows;

    public String getCopy() {
        return copy;
    }

    public String getSubType() {
        return subType;
    }

    public String getCarTrimLine() {
        return carTrimLine;
    }

    public List<Row> getRows() {
        return rows;
    }
}
