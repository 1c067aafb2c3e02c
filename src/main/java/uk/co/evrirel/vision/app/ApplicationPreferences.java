/*
 * Reads and writes the app's private preferences file through the application's static context, so
 * each call needs the application's onCreate to have run first.
 */
package uk.co.evrirel.vision.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences, reached without a Context through the application's.
 */
public class ApplicationPreferences {

    private static final String PREFERENCES_NAME = "vision_preferences";
    private static final String COACH_PAGE_SHOWN = "COACH_PAGE_SHOWN";

    public static SharedPreferences getPreferences() {
        return AudiVisionAppApplication.getContext().getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    public static boolean isCoachPageBeenShown() {
        return getPreferences().getBoolean(COACH_PAGE_SHOWN, false);
    }

    public static void setCoachPageShown(boolean shown) {
        // commit saves synchronously, so the flag is stored before this returns.
        getPreferences().edit().putBoolean(COACH_PAGE_SHOWN, shown).commit();
    }
}
