/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (the map service):
 * where the stand-in map's camera is to go.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }
}
