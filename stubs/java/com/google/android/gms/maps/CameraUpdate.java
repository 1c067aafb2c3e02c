/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (the map service).
 * The stand-in map has no camera, so it holds nothing.
 */
package com.google.android.gms.maps;

public final class CameraUpdate {
}
