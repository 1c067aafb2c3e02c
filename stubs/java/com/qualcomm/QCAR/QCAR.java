/*
 * Stand-in for the AR engine's com.qualcomm.QCAR.QCAR (Vuforia/QCAR SDK), which no registry serves
 * and whose native library cannot run here. Only the members the app calls. The tracking itself is
 * stood in for by the renderer/tracker natives under stubs/robolectric.
 */
package com.qualcomm.QCAR;

import android.app.Activity;

public class QCAR {

    private static volatile boolean sInitialized;

    public static void setInitParameters(Activity activity, int flags, String licenceKey) {
    }

    /**
     * Reports initialisation progress in percent; the stand-in is done at once.
     */
    public static int init() {
        sInitialized = true;
        return 100;
    }

    public static void deinit() {
        sInitialized = false;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static boolean requiresAlpha() {
        return false;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onSurfaceCreated() {
    }

    public static void onSurfaceChanged(int width, int height) {
    }
}
