/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.LatLng (the map service):
 * a value type with the coordinates in public final fields.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
