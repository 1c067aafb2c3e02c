/*
 * One table cell's text; nothing here sets content, so only deserialization can fill it.
 */
package uk.co.evrirel.vision.model.brochure;

import java.io.Serializable;

/**
 * One table cell: its text.
 */
public class Cell implements Serializable {
    private static final long serialVersionUID = 1L;

    private String content;

    public String getContent() {
        return content;
    }
}
