package uk.co.evrirel.vision.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Distances between map points.
 */
public class UtilDistance {

    private static final double METRES_PER_MILE = 1609.344;

    /**
     * The distance in miles along the earth's surface. A missing point counts as farthest, so it
     * sorts after every known one.
     */
    public static double calculateDistance(LatLng from, LatLng to) {
        if (from == null || to == null) {
            return Double.MAX_VALUE;
        }
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0] / METRES_PER_MILE;
    }
}
