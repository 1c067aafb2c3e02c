/*
 * Sends app events to Flurry analytics through static methods. onStart keeps a weak reference to
 * the given context, initialises Flurry and opens a session. onStop closes that session with
 * whatever context getContext can still supply. The tracking methods that report events build a
 * map of string parameters and hand it to doTrack, which passes the event name and map to
 * FlurryAgent.logEvent. onStart is expected to run before any event is logged and before onStop.
 */
package uk.co.evrirel.vision.tracker;

import android.content.Context;
import android.os.Handler;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import uk.co.evrirel.vision.app.AudiVisionAppApplication;
import uk.co.evrirel.vision.model.CarRangeModel;
import uk.co.evrirel.vision.model.brochure.Brochure;

/**
 * HELPER CLASS
 * <p/>
 * Analytics tracking through Flurry.
 */
public class AnalyticsHelper {

    public static String BROCHURE = "brochure";
    public static String ADVERTISEMENT = "advertisement";
    public static String ACCESSORY = "accessory";
    public static final String FLAG_ACCESSORY_VIDEO_STOP = "COMPLETE";
    public static final String FLAG_ACCESSORY_VIDEO_PLAY = "PLAY";

    /**
     * Keys
     */
    private static final String KEY_MENU_OPEN = "Menu_Open";
    /**
     * These strings are the event names Flurry receives, so renaming one changes how that event
     * shows up in the reported data.
     */
    private static final String KEY_MENU_BOOK_TEST_DRIVE_OPEN = "Menu_Book_test_drive_open";
    private static final String KEY_MENU_BOOK_TEST_DRIVE_SUBMIT_SUCCESS = "Book_test_drive_submit_success";
    private static final String KEY_MENU_CONTACT_CENTRE_SEARCH_OPEN = "Menu_Contact_centre_search_open";
    private static final String KEY_CONTACT_CENTRE_SEARCH_LOCATION_SEARCHED = "Contact_centre_search_location_searched";
    private static final String KEY_MENU_REQUEST_BROCHURE_OPEN = "Menu_Request_brochure_open";
    private static final String KEY_REQUEST_BROCHURE_SUBMIT_SUCCESS = "Request_brochure_submit_success";
    private static final String KEY_MENU_HOW_IT_WORKS_OPEN = "Menu_How_it_works_open";
    private static final String KEY_BROCHURE_SCAN = "Brochure_scan";
    private static final String KEY_TRIGGER_SCAN = "Trigger_scan";
    private static final String KEY_CONTENT_VIDEO_COMPLETION = "Content_video_completion";
    private static final String KEY_CONTENT_VIDEO_DROPOFF = "Content_Video_dropoff";

    // This is the log which the application will write
    public static final String LOG_STATUS_START = "starting";
    public static final String LOG_STATUS_DONE = "completed";
    public static final String LOG_STATUS_ERROR = "error";


    // keep a reference to previous open activity
    private static WeakReference<Context> sContext = new WeakReference<Context>(null);

    public static final String LOG_TAG_AR = "QCAR";


    /**
     * Initialises Flurry and starts a session.
     */
    public static void onStart(Context context) {
        // The context is stored before Flurry starts so that a later onStop can end the session
        // with the same context while it is still reachable.
        sContext = new WeakReference<Context>(context);
        FlurryAgent.init(context, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
    }

    public static void onStop() {
        // Ends the session with the context from getContext rather than one passed in, which can
        // be the application context if the one from onStart has been collected.
        FlurryAgent.onEndSession(getContext());
    }

    private static Context getContext() {
        // The weak reference lets an Activity be collected; when it has been, the application
        // context replaces it and is kept for later calls.
        Context context = sContext.get();
        if (context == null) {
            sContext = new WeakReference<Context>(AudiVisionAppApplication.getContext());
            context = sContext.get();
        }
        return context;
    }

    /**
     * Logs the event with its meta data to Flurry.
     */
    private static void doTrack(String code, Map<String, String> metaData) {
        // The single place where events reach Flurry.
        FlurryAgent.logEvent(code, metaData);
    }

    /**
     * Tracker for menu open.
     */
    public static void trackMenuOpen() {
        // An empty map logs the event with no parameters.
        Map<String, String> meta = new HashMap<String, String>();
        doTrack(KEY_MENU_OPEN, meta);

    }

    /**
     * Tracker for test drive request open.
     */
    public static void trackOnArrangeTestDriveOpen() {
        Map<String, String> meta = new HashMap<String, String>();
        doTrack(KEY_MENU_BOOK_TEST_DRIVE_OPEN, meta);
    }

    /**
     * Tracker for test drive request success
     */
    public static void trackOnArrangeTestDriveSuccess(CarRangeModel rangeModel) {
        Map<String, String> meta = new HashMap<String, String>();
        // model_name joins description and group with a space; for example, description "A3" and
        // group "Sportback" give "A3 Sportback". A null field appears as the text "null", and a
        // null rangeModel throws NullPointerException.
        meta.put("model_name", rangeModel.description + " " + rangeModel.group);
        doTrack(KEY_MENU_BOOK_TEST_DRIVE_SUBMIT_SUCCESS, meta);
    }

    /**
     * Tracker for locating a Centre
     */
    public static void trackOnLocateCentreOpen() {
        Map<String, String> meta = new HashMap<String, String>();
        doTrack(KEY_MENU_CONTACT_CENTRE_SEARCH_OPEN, meta);
    }

    /**
     * Tracker for locating a Centre
     */
    public static void trackOnLocateCentreSearched() {

        Map<String, String> meta = new HashMap<String, String>();
        doTrack(KEY_CONTACT_CENTRE_SEARCH_LOCATION_SEARCHED, meta);
    }

    /**
     * Track request a brochure open
     */
    public static void trackRequestBrochureOpen() {
        Map<String, String> meta = new HashMap<String, String>();
        doTrack(KEY_MENU_REQUEST_BROCHURE_OPEN, meta);
    }

    /**
     * Track request a brochure success.
     */
    public static void trackRequestABrochureSuccess(CarRangeModel rangeModel, Map<String, String> metaData) {
        Map<String, String> meta = new HashMap<String, String>();
        // Uses the same model_name format as the test drive success event, so both events can be
        // grouped by model.
        meta.put("model_name", rangeModel.description + " " + rangeModel.group);

        doTrack(KEY_REQUEST_BROCHURE_SUBMIT_SUCCESS, meta);
    }

    /**
     * Track for menu "How it works?" option selected
     */
    public static void trackHowItWorksOpen() {
        Map<String, String> meta = new HashMap<String, String>();
        doTrack(KEY_MENU_HOW_IT_WORKS_OPEN, meta);
    }

    /**
     * Track brochure scan
     */
    public static void trackBrochureScanned(Brochure brochure) {
        Map<String, String> metaScan = new HashMap<String, String>();
        // The brochure URL is the content id and its title the content name, the same keys trigger
        // scans use, so both events can be matched per brochure.
        metaScan.put("cms_content_id", brochure.getUrl());
        metaScan.put("cms_content_name", brochure.getTitle());

        doTrack(KEY_BROCHURE_SCAN, metaScan);
    }

    /**
     * Track trigger scan
     */
    public static void trackTriggerScan(Brochure brochure, String contentType, String triggerName) {
        Map<String, String> meta = new HashMap<String, String>();

        // brochure_id comes from the brochure name and is separate from cms_content_id, which
        // holds the URL.
        meta.put("brochure_id", brochure.getName());
        meta.put("cms_content_name", brochure.getTitle());
        meta.put("cms_content_id", brochure.getUrl());
        meta.put("content_type", contentType);
        meta.put("trigger_name", triggerName);

        doTrack(KEY_TRIGGER_SCAN, meta);

    }

    /**
     * Track drop offs video
     */
    public static void trackVideoDropoff(String videoName, String videoUrl, float duration, int seconds) {
        Map<String, String> meta = new HashMap<String, String>();
        meta.put("cms_content_name", videoName);
        meta.put("cms_content_id", videoUrl);
        meta.put("content_total_seconds", String.valueOf(duration));
        // duration is a float, so the division is not truncated: 15 seconds of a 60.0 second video
        // gives 25.0. A duration of 0 gives "Infinity", or "NaN" when seconds is also 0.
        meta.put("content_dwell_percentage", String.valueOf((seconds / duration) * 100));
        meta.put("content_dwell_seconds", String.valueOf(seconds));

        doTrack(KEY_CONTENT_VIDEO_DROPOFF, meta);
    }


    /**
     * Track on video completed.
     */
    public static void trackOnVideoCompleted(String videoName, String videoUrl) {
        // Uses the same name and id keys as the dropoff event, so completions and dropoffs of one
        // video can be matched.
        Map<String, String> meta = new HashMap<String, String>();
        meta.put("cms_content_name", videoName);
        meta.put("cms_content_id", videoUrl);

        doTrack(KEY_CONTENT_VIDEO_COMPLETION, meta);
    }


    public static void trackCancelRequestTestDrive(String model, String range, Map<String, String> metaData) {
        Map<String, String> meta = new HashMap<String, String>();
        meta.put("model", model);
        meta.put("range", range);
        meta.putAll(metaData);
    }

    public static void trackCentreLocated(String centreName) {
        Map<String, String> meta = new HashMap<String, String>();

    }

    public static void trackItemScanned(String nameOfTrigger, String typeOfTrigger) {
        Map<String, String> meta = new HashMap<String, String>();
        meta.put("triggerName", nameOfTrigger);
        meta.put("triggerType", typeOfTrigger);
    }

    public static void trackAddOrRemoveFromWishlist(boolean result, String titleFeature, int journeyStep) {
        Map<String, String> meta = new HashMap<String, String>();
        meta.put("journeyName", "ACCESSORY");
        // A true result is recorded as a save to the wishlist and a false one as a removal.
        meta.put("journeyAction", result ? "SAVETOWISHLIST" : "REMOVEFROMWISHLIST");
        meta.put("journeyStep", String.valueOf(journeyStep));
        meta.put("contentType", "ACCESSORY");
        meta.put("contentTitle", titleFeature);

    }

    public static void trackAccessoryView(String title) {
        Map<String, String> meta = new HashMap<String, String>();
        meta.put("contentTitle", title);
        meta.put("journeyAction", "VIEW");
        meta.put("journeyStep", "1");
        meta.put("contentType", "ACCESSORY");
        meta.put("journeyName", "ACCESSORY");
    }

    public static void trackAccessToAccessoryList() {
        Map<String, String> meta = new HashMap<String, String>();
        meta.put("contentTitle", "WISHLIST");
        meta.put("journeyAction", "VIEW");
        meta.put("journeyStep", "2");
        meta.put("contentType", "WISHLIST");
        meta.put("journeyName", "ACCESSORY");
    }

    public static void trackRemoveFromWishList() {
        Map<String, String> meta = new HashMap<String, String>();
        meta.put("journeyName", "ACCESSORY");
        meta.put("journeyAction", "REMOVEFROMWISHLIST");
        meta.put("contentType", "WISHLIST");
        meta.put("contentTitle", "WISHLIST");
        meta.put("journeyStep", "1");

    }

    public static void trackShowVideo(String videoName) {

        Map<String, String> meta = new HashMap<String, String>();
        meta.put("videoName", videoName);
        meta.put("videoEvent", "PLAY");
        meta.put("journeyName", "SCAN");
        meta.put("journeyStep", "2");
    }

    public static void trackOnScanHotSpot(String title) {

        Map<String, String> meta = new HashMap<String, String>();
        meta.put("hotspotTitle", title);
        meta.put("journeyName", "SCAN");
        meta.put("journeyStep", "2");

    }

    public static void trackAccessoryPlayVideo(String videoName, String action) {
        Map<String, String> metaVideo = new HashMap<String, String>();
        metaVideo.put("videoName", videoName);
        metaVideo.put("videoAction", action);
        metaVideo.put("journeyStep", "3");
        metaVideo.put("journeyName", "ACCESSORY");
    }


    public static void trackAccessoryIsShared(String singleTitle, boolean modeSingle) {
        Map<String, String> meta = new HashMap<String, String>();
        meta.put("journeyName", "SHARE");
        meta.put("journeyAction", "EMAIL");
        // Single mode gives step 3, type ACCESSORY and the given title; otherwise it gives step 4
        // with WISHLIST as both type and title, and singleTitle is not used.
        meta.put("journeyStep", modeSingle ? "3" : "4");
        meta.put("contentType", modeSingle ? "ACCESSORY" : "WISHLIST");
        meta.put("contentTitle", !modeSingle ? "WISHLIST" : singleTitle);
    }

    public static void trackAccessoryGallery(String titleGallery) {

        Map<String, String> meta = new HashMap<String, String>();
        meta.put("galleryTitle", titleGallery);
        meta.put("journeyName", "ACCESSORY");
        meta.put("journeyStep", "2");


    }

    public static void trackCancelBrochure(String model, String range, Map<String, String> metaData) {

        Map<String, String> meta = new HashMap<String, String>();
        meta.put("model", model);
        meta.put("range", range);
        meta.putAll(metaData);
        meta.put("journeyName", "BROCHURE");
        meta.put("journeyStep", "2");
    }

    public static void logProcessEvent(String event, Class classPath, String result) {
        // A null class is passed on as an empty path; getCanonicalName itself returns null for
        // anonymous and local classes.
        logProcessEvent(event, (classPath != null) ? classPath.getCanonicalName() : "", result);
    }

    public static void logProcessEvent(final String event, final String urlPath,
                                       final String result) {

        // new Handler() binds to the calling thread's Looper and throws if that thread has none;
        // the runnable runs 10 * 1000 ms, that is 10 seconds, later on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> meta = new HashMap<String, String>();
                meta.put("event", event);
                meta.put("url", urlPath);
                meta.put("result", result);
            }
        }, 10 * 1000);

    }
}
