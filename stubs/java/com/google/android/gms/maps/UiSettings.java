/*
 * Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (the map service).
 * The stand-in map has no gestures or buttons, so these change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
