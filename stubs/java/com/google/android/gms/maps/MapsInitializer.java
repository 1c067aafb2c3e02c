/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer (the map service).
 * The stand-in factories need no set-up.
 */
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    public static void initialize(Context context) {
    }
}
