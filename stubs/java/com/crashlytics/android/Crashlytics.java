/*
 * Stand-in for the crash reporting SDK's com.crashlytics.android.Crashlytics, which no registry
 * serves. It logs what it is given.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
