package uk.co.evrirel.vision.ws.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import uk.co.evrirel.vision.app.AudiVisionAppApplication;

/**
 * The one Volley queue of the app, made from the application context on first use. Reached from
 * the main thread and from service worker threads; responses arrive on the main thread.
 */
public class RequestManager {

    private static RequestQueue sRequestQueue;

    public static synchronized RequestQueue getRequestQueue() {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(AudiVisionAppApplication.getContext());
        }
        return sRequestQueue;
    }
}
