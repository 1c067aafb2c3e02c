/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (the map
 * service): a chained builder. The stand-in map shows markers in a row, so the position (which
 * may be null) is not kept.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private BitmapDescriptor mIcon;

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
