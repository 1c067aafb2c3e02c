package uk.co.evrirel.vision.app;

import android.app.Application;
import android.content.Context;

/**
 * The application: gives static access to the application context and keeps the title of the
 * brochure the AR screen is showing.
 */
public class AudiVisionAppApplication extends Application {

    private static Context sContext;

    private String mActionbarTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public String getActionbarTitle() {
        return mActionbarTitle;
    }

    public void setActionbarTitle(String actionbarTitle) {
        mActionbarTitle = actionbarTitle;
    }
}
