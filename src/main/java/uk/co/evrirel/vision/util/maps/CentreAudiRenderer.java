/*
 * Declares an empty class with no fields or methods.
 */
package uk.co.evrirel.vision.util.maps;

public class CentreAudiRenderer {
}
