package uk.co.evrirel.vision.ui;

/**
 * Checked exception for bundle data that cannot be used. The message and optional cause go
 * straight to Exception.
 */
public class InvalidBundleDataException extends Exception {
    public InvalidBundleDataException(String cannot_create_brochure) {
        super(cannot_create_brochure);
    }

    public InvalidBundleDataException(String cannot_create_brochure, Throwable throwable) {
        super(cannot_create_brochure, throwable);
    }
}
