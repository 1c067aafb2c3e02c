/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (the map
 * service), which no registry serves as a plain library. Only the members the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
