/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (the map
 * service): holds the marker image for the stand-in map to show.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
