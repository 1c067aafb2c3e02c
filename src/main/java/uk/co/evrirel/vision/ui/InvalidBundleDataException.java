/*
 * Checked exception that only carries a message and, optionally, an underlying cause for callers
 * to catch.
 */
package uk.co.evrirel.vision.ui;

public class InvalidBundleDataException extends Exception {
    public InvalidBundleDataException(String message) {
        super(message);
    }

    public InvalidBundleDataException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
