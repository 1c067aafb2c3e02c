/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (the map service):
 * a marker on the stand-in map, with an id unique on its map.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final String mId;

    public Marker(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
