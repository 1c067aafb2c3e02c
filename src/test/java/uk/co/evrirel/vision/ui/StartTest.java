package uk.co.evrirel.vision.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import uk.co.evrirel.vision.Host;
import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.app.ApplicationPreferences;
import uk.co.evrirel.vision.ar.ARTrackableManager;
import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.model.brochure.TriggerSet;
import uk.co.evrirel.vision.server.VisionServer;
import uk.co.evrirel.vision.stubs.StandInMedia;
import uk.co.evrirel.vision.ui.coach.CoachMarksActivity;
import uk.co.evrirel.vision.ui.dialogs.AlertDialogFragment;
import uk.co.evrirel.vision.ui.dialogs.ProgressDialogFragment;
import uk.co.evrirel.vision.ui.dialogs.WifiDialogFragment;
import uk.co.evrirel.vision.ui.hotspot.HotspotDialogFragment;
import uk.co.evrirel.vision.ui.locatecentre.LocateCentreActivity;
import uk.co.evrirel.vision.ui.requestbrochure.OrderBrochureActivity;
import uk.co.evrirel.vision.ui.testdrive.OrderTestDriveActivity;
import uk.co.evrirel.vision.ui.video.VideoPlayerHelper;

/** The start, the menu, scanning a cover and losing the target. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Stays null when a test never launches, and tearDown then skips the destroy.
     */
    private ActivityController<InitialArActivity> controller;
    private InitialArActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        // System properties outlive the test in the same JVM, so a camera target left set would be
        // seen by the next test.
        System.clearProperty("vision.camera");
        VisionServer.setFailing(false);
        if (controller != null) {
            // Takes the activity through the end of its lifecycle in Android's order, so later
            // tests do not share a live screen.
            controller.pause().stop().destroy();
        }
    }

    private void launch() {
        // getLaunchIntentForPackage gives the MAIN/LAUNCHER intent a phone's launcher would send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("uk.co.evrirel.vision");
        controller = Robolectric.buildActivity(InitialArActivity.class, launch).setup();
        activity = controller.get();
    }

    private View menuButton() {
        return activity.findViewById(R.id.ar_initial_menu_button);
    }

    private void launchToTheMenuButton() {
        // Marking the tutorial as seen makes the launch skip CoachMarksActivity, unlike the
        // first-run test.
        ApplicationPreferences.setCoachPageShown(true);
        launch();
        Host.waitFor("the menu button", () -> menuButton().getVisibility() == View.VISIBLE);
    }

    private Fragment dialog(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns the first match in depth-first order that is also shown, so a hidden view with the
     * same id earlier in the tree is passed over where findViewById would return it.
     */
    private static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void openMenuAndPick(int item) {
        menuButton().performClick();
        // Waiting for the menu to be resumed ensures its view exists before the item is looked up
        // in it.
        Host.waitFor("the menu", () -> menu() != null && menu().isResumed());
        menu().getView().findViewById(item).performClick();
    }

    private Fragment menu() {
        return dialog("dialog_menu");
    }

    private Intent nextStarted() {
        // The peek does not consume the intent, so the wait leaves it for getNextStartedActivity
        // to take.
        Host.waitFor("a screen to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Scales a point given in target units to screen pixels by proportion: on a 1188 by 840 px
     * screen, tap(35, 35, 297, 210) gives x = 35 * 1188 / 297 = 140 and y = 35 * 840 / 210 = 140.
     */
    private void tap(float targetX, float targetY, float targetWidth, float targetHeight) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float x = targetX * metrics.widthPixels / targetWidth;
        float y = targetY * metrics.heightPixels / targetHeight;
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time and land 50 ms apart, and both go to the activity's
        // onTouchEvent rather than through the view tree.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void firstRunShowsTheTutorialThenChecksForContentAndShowsTheMenu() {
        launch();
        // The tutorial is started for a result, so it is found in the for-result record.
        Intent tutorial = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CoachMarksActivity.class.getName(), tutorial.getComponent().getClassName());

        CoachMarksActivity coach = Robolectric.buildActivity(CoachMarksActivity.class, tutorial).setup().get();
        ((ViewPager) coach.findViewById(R.id.coach_dialog_viewpager)).setCurrentItem(2);
        // Page 2 is the last, and its close button is waited for because the page change completes
        // through looper tasks.
        Host.waitFor("the last page", () -> shown(coach.getWindow().getDecorView(), R.id.page_coach_mark_button_close) != null);
        shown(coach.getWindow().getDecorView(), R.id.page_coach_mark_button_close).performClick();
        assertTrue(coach.isFinishing());
        // Closing from the last page records in preferences that the tutorial has been seen.
        assertTrue(ApplicationPreferences.isCoachPageBeenShown());

        // Only after the result is delivered does the test expect the content check's progress
        // dialog.
        shadowOf(activity).receiveResult(tutorial, 77, null);
        Host.waitFor("checking for content", () -> dialog(ProgressDialogFragment.TAG) != null);
        assertEquals(activity.getString(R.string.check_for_content),
                ((TextView) dialog(ProgressDialogFragment.TAG).getView().findViewById(R.id.checking_title)).getText().toString());
        Host.waitFor("the menu button", () -> menuButton().getVisibility() == View.VISIBLE);
    }

    @Test
    public void reopenedAfterBackTheScreenChecksForContentAgain() {
        launchToTheMenuButton();
        // Back, then a full destroy and a relaunch without Host.start, so static state carries
        // over and the check must still run again.
        activity.onBackPressed();
        controller.pause().stop().destroy();
        launch();
        Host.waitFor("the menu button again", () -> menuButton().getVisibility() == View.VISIBLE);
        assertTrue(Data.getInstance().getBrochures().containsKey("a4_cover"));
    }

    @Test
    public void withNoBrochuresTheAlertShowsAndTheScreenCloses() {
        // The server fails before launch, yet the menu button still appears before the network
        // alert.
        VisionServer.setFailing(true);
        launchToTheMenuButton();
        Host.waitFor("the alert", () -> dialog(AlertDialogFragment.TAG) != null);
        assertEquals(activity.getString(R.string.err_network_title),
                ((TextView) dialog(AlertDialogFragment.TAG).getView().findViewById(R.id.text_copy)).getText().toString());
        Host.waitFor("the screen to close", () -> activity.isFinishing());
    }

    @Test
    public void theNoBrochuresAlertClosesAScreenRecreatedUnderIt() {
        VisionServer.setFailing(true);
        launchToTheMenuButton();
        Host.waitFor("the alert", () -> dialog(AlertDialogFragment.TAG) != null);
        // The alert is pending while the activity is rebuilt, and the new instance must finish as
        // well.
        controller.recreate();
        activity = controller.get();
        Host.waitFor("the recreated screen to close", () -> activity.isFinishing());
    }

    @Test
    public void aResumeWhileTheContentIsSetUpLeavesTheVideoToTheSetUp() {
        StandInMedia.video("http://127.0.0.1:" + Host.PORT + "/content/dam/vision/r8_film.mp4");
        ApplicationPreferences.setCoachPageShown(true);
        launch();
        // The advert's content is made in the background; its video player comes after, on the main thread.
        Host.waitFor("the advert's content", () -> ARTrackableManager.getInstance().isTrackableExist("r8_advert")
                && activity.getContentFromTrackable(ARTrackableManager.getInstance().getTrackable("r8_advert")) != null);
        // Pauses and resumes between the content being ready and its player being created; the
        // helper made by the set-up must still reach READY.
        controller.pause().resume();
        Host.waitFor("the advert's video loaded", () -> ARTrackableManager.getInstance().getTrackable("r8_advert").getVideoPlayerHelper() != null
                && ARTrackableManager.getInstance().getTrackable("r8_advert").getVideoPlayerHelper().getStatus() == VideoPlayerHelper.MEDIA_STATE.READY);
    }

    @Test
    public void aResetOfTheRunningArSessionKeepsItsView() {
        launchToTheMenuButton();
        // getField returns Object, and the cast unboxes it to boolean.
        Host.waitFor("the content set up", () -> (boolean) ReflectionHelpers.getField(activity, "mAugmentationsReady"));
        activity.startProcessOfInitializeOrResetAR();
        // trackerActive is false only briefly between tasks; waitFor checks after each task, so
        // this short state is still seen.
        Host.waitFor("the AR session to stop", () -> !(boolean) ReflectionHelpers.getField(activity, "trackerActive"));
        // 7: the camera running.
        Host.waitFor("the AR session to run again", () -> (int) ReflectionHelpers.getField(activity, "mAppStatus") == 7
                && (boolean) ReflectionHelpers.getField(activity, "trackerActive"));
    }

    @Test
    public void menuItemsStartTheirScreens() {
        launchToTheMenuButton();
        openMenuAndPick(R.id.dialog_menu_locate_centre);
        // nextStarted consumes each intent, so every assertion sees only the screen the latest
        // pick started.
        assertEquals(LocateCentreActivity.class.getName(), nextStarted().getComponent().getClassName());
        openMenuAndPick(R.id.dialog_menu_test_drive);
        assertEquals(OrderTestDriveActivity.class.getName(), nextStarted().getComponent().getClassName());
        openMenuAndPick(R.id.dialog_menu_request_brochure);
        assertEquals(OrderBrochureActivity.class.getName(), nextStarted().getComponent().getClassName());
        openMenuAndPick(R.id.dialog_menu_how_it_works);
        Intent howItWorks = nextStarted();
        assertEquals(CoachMarksActivity.class.getName(), howItWorks.getComponent().getClassName());
        CoachMarksActivity coach = Robolectric.buildActivity(CoachMarksActivity.class, howItWorks).setup().get();
        // The how-it-works pages close through the corner button, not the last-page button the
        // first-run test uses.
        shown(coach.getWindow().getDecorView(), R.id.page_coach_mark_button_close_in_corner).performClick();
        assertTrue(coach.isFinishing());

        openMenuAndPick(R.id.dialog_menu_button_close);
        Host.waitFor("the menu to close", () -> menu() == null && menuButton().isShown());
        // Closing the menu starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanningACoverOpensTheBrochureAndScanNewBrochureReturnsToCovers() {
        launchToTheMenuButton();
        // The content check's dialog closes a second after the check ends.
        long checked = SystemClock.uptimeMillis() + 1500;
        Host.waitFor("the covers' tap to open", () -> SystemClock.uptimeMillis() > checked
                && dialog(ProgressDialogFragment.TAG) == null
                && ARTrackableManager.getInstance().getTrackable("a4_cover").getAugmentationCount() > 0);
        // The cover carries exactly one augmentation before it is scanned.
        assertEquals(1, ARTrackableManager.getInstance().getTrackable("a4_cover").getAugmentationCount());
        System.setProperty("vision.camera", "a4_cover");
        // The cast to Object selects String.valueOf(Object), so a null field gives "null" instead
        // of throwing; the title breaks across two lines.
        Host.waitFor("the brochure's title", () -> dialog(ProgressDialogFragment.TAG) != null
                && String.valueOf((Object) ReflectionHelpers.getField(dialog(ProgressDialogFragment.TAG).getView()
                .findViewById(R.id.ar_initial_loading_progress_bar), "mCompleteText")).contains("A4\nSaloon"));
        Host.waitFor("brochure mode", () -> Data.getInstance().mBrochureMode
                && ARTrackableManager.getInstance().isTrackableExist("a4_p1"));
        // The page's five augmentations are built after brochure mode starts, so they get their
        // own wait.
        Host.waitFor("the pages' content", () -> ARTrackableManager.getInstance().getTrackable("a4_p1").getAugmentationCount() == 5);

        System.setProperty("vision.camera", "a4_p1");
        // With the camera on a page, this item must leave brochure mode and reload the cover's
        // trackable.
        openMenuAndPick(R.id.dialog_menu_scan_new_brochure);
        Host.waitFor("cover mode", () -> !Data.getInstance().mBrochureMode
                && ARTrackableManager.getInstance().isTrackableExist("a4_cover"));
    }

    @Test
    public void offlineTheWifiPromptAsksBeforeDownloading() {
        launchToTheMenuButton();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        System.setProperty("vision.camera", "a4_cover");
        Host.waitFor("the Wi-Fi prompt", () -> dialog(WifiDialogFragment.TAG) != null);
        // Cancel keeps the app out of brochure mode.
        dialog(WifiDialogFragment.TAG).getView().findViewById(R.id.dialog_fragment_wifi_cancel).performClick();
        assertFalse(Data.getInstance().mBrochureMode);
        System.clearProperty("vision.camera");
        // The cover has to be lost before the prompt can show for it again.
        Host.waitFor("the cover to be lost", () -> !activity.getIsWatchingTrackable());

        System.setProperty("vision.camera", "a4_cover");
        // The fragment must be visible, not just attached, before its OK button is clicked.
        Host.waitFor("the Wi-Fi prompt again", () -> dialog(WifiDialogFragment.TAG) != null
                && dialog(WifiDialogFragment.TAG).isVisible());
        dialog(WifiDialogFragment.TAG).getView().findViewById(R.id.dialog_fragment_wifi_ok).performClick();
        // OK starts the download even though the device is still offline.
        Host.waitFor("brochure mode", () -> Data.getInstance().mBrochureMode);
    }

    @Test
    public void losingTheTargetClosesThePopupAndBackClosesTheScreen() {
        launchToTheMenuButton();
        System.setProperty("vision.camera", "r8_advert");
        Host.waitFor("the advert", () -> activity.getIsWatchingTrackable());
        tap(35, 35, 297, 210);
        Host.waitFor("the hotspot popup", () -> dialog(HotspotDialogFragment.TAG) != null);

        System.clearProperty("vision.camera");
        // Losing the target closes the hotspot popup and leaves the rotate button hidden.
        Host.waitFor("the popup to close", () -> dialog(HotspotDialogFragment.TAG) == null);
        assertEquals(View.GONE, activity.findViewById(R.id.ar_initial_rotate_your_device_button).getVisibility());

        activity.onBackPressed();
        // With no popup left, Back finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTrackerLoadFailureOffersTryAgainAndClose() {
        launchToTheMenuButton();
        TriggerSet unreadable = new TriggerSet();
        // Points at an XML file that does not exist, and the next line runs the activity's own
        // task on it directly.
        unreadable.setDstXmlPath(activity.getCacheDir() + "/missing.xml");
        activity.new LoadTrackerTask().execute(Collections.singletonList(unreadable));
        // Both conditions are required so that only a showing AlertDialog counts.
        Host.waitFor("the failure dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.close), failure.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Try again must close the dialog and reload. getTrackable throws on an unknown name, so
        // the final assertion passes only if a4_cover loaded.
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the tracker to load again", () -> !failure.isShowing());
        assertNotNull(ARTrackableManager.getInstance().getTrackable("a4_cover"));
    }
}
