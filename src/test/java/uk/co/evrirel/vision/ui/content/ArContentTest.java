/*
 * Drives the AR camera screen with Robolectric. Each test launches it and waits for the menu
 * button, then sets the camera property to a brochure page or an advert and waits until its
 * augmentations have bounds. Taps are given in the target's own 297 by 210 units and scaled to the
 * screen; pinches and swipes are built from raw pointer events. Screens the app starts are built
 * by open(), which stops the camera screen behind them, and back() destroys them and returns any
 * result with the full-screen request code. The main looper is idled in virtual time so delayed UI
 * work runs.
 */
package uk.co.evrirel.vision.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uk.co.evrirel.vision.Host;
import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.app.ApplicationPreferences;
import uk.co.evrirel.vision.ar.ARTrackable;
import uk.co.evrirel.vision.ar.ARTrackableManager;
import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.model.StatusMovie;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.stubs.StandInMedia;
import uk.co.evrirel.vision.ui.InitialArActivity;
import uk.co.evrirel.vision.ui.ThreeSixtyViewActivity;
import uk.co.evrirel.vision.ui.hotspot.AbstractHotspotActivity;
import uk.co.evrirel.vision.ui.hotspot.HotspotDialogFragment;
import uk.co.evrirel.vision.ui.hotspot.TableHotSpotActivity;
import uk.co.evrirel.vision.ui.images.MediaGalleryActivity;
import uk.co.evrirel.vision.ui.images.SingleImageActivity;
import uk.co.evrirel.vision.ui.video.FullscreenPlaybackActivity;
import uk.co.evrirel.vision.ui.video.SingleVideoActivity;
import uk.co.evrirel.vision.ui.video.VideoPlayerFragment;
import uk.co.evrirel.vision.ui.video.VideoPlayerHelper;
import uk.co.evrirel.vision.ws.volley.JacksonMapper;

/** A tap on what the camera sees on a brochure page or an advert. */
@RunWith(RobolectricTestRunner.class)
public class ArContentTest {

    /**
     * The camera screen under test; one test replaces both fields with a recreated screen, and
     * tearDown closes whichever is current.
     */
    private ActivityController<InitialArActivity> controller;
    private InitialArActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Each video the tests play is registered with StandInMedia under the URL the local host
        // serves it from, before the screen can request it.
        for (String video : new String[] {"a4_quattro", "a4_colours", "a4_inline", "a4_full", "r8_film"}) {
            StandInMedia.video("http://127.0.0.1:" + Host.PORT + "/content/dam/vision/" + video + ".mp4");
        }
        ApplicationPreferences.setCoachPageShown(true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("uk.co.evrirel.vision");
        controller = Robolectric.buildActivity(InitialArActivity.class, launch).setup();
        activity = controller.get();
        // The menu button showing marks the screen as ready for the camera property.
        Host.waitFor("the menu button", () -> activity.findViewById(R.id.ar_initial_menu_button).isShown());
    }

    @After
    public void tearDown() {
        // Cleared so the camera property does not carry into the next test.
        System.clearProperty("vision.camera");
        controller.pause().stop().destroy();
    }

    private static ARTrackable trackable(String target) {
        return ARTrackableManager.getInstance().getTrackable(target);
    }

    private static void idle(long ms) {
        // Runs what the main looper has queued for the next ms milliseconds of virtual time, so
        // posted and delayed work happens without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Points the camera at the target until its augmentations are drawn. */
    private void look(String target, int augmentations) {
        System.setProperty("vision.camera", target);
        // Done once the trackable exists, has the expected number of augmentations and each has
        // non-empty bounds, so a tap lands on something laid out.
        Host.waitFor(target, () -> ARTrackableManager.getInstance().isTrackableExist(target)
                && trackable(target).getAugmentationCount() == augmentations
                && Arrays.stream(trackable(target).getAugmentations()).noneMatch(a -> a.getBounds().isEmpty()));
    }

    private void lookAtPage(String page, int augmentations) {
        // The cover is seen first to switch into brochure mode, and the page is looked at only
        // after that.
        System.setProperty("vision.camera", "a4_cover");
        Host.waitFor("brochure mode", () -> Data.getInstance().mBrochureMode);
        look(page, augmentations);
    }

    /** A tap on a point of the seen target (297 x 210), which fills the screen. */
    private void tap(float x, float y) {
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Scales target units to pixels: on a screen 594 px wide, x 45 becomes 45 × 594 / 297
            // = 90; down and up share one timestamp.
            activity.onTouchEvent(MotionEvent.obtain(now, now, action, x * screen.widthPixels / 297, y * screen.heightPixels / 210, 0));
        }
        // Gives the tap's handlers 400 ms of virtual time to run.
        idle(400);
    }

    /** Two fingers down on the screen, moving apart, and up. */
    private void pinch() {
        // The second finger's pointer index is packed into the action bits, as Android does for
        // pointer down and up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Each row is an action followed by one x per finger down, every finger at y 200; the
        // first finger goes from 150 to 20 and the second from 170 to 300, so the gap grows from
        // 20 to 280 px.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 150}, {MotionEvent.ACTION_POINTER_DOWN | second, 150, 170},
            {MotionEvent.ACTION_MOVE, 100, 220}, {MotionEvent.ACTION_MOVE, 50, 270}, {MotionEvent.ACTION_MOVE, 20, 300},
            {MotionEvent.ACTION_POINTER_UP | second, 20, 300}, {MotionEvent.ACTION_UP, 20}};
        for (int[] step : steps) {
            // Each event carries as many pointers as its row has x values, so the plain down and
            // up carry one and the rest two.
            MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[step.length - 1];
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[step.length - 1];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = new MotionEvent.PointerProperties();
                ids[i].id = i;
                at[i] = new MotionEvent.PointerCoords();
                at[i].x = step[i + 1];
                at[i].y = 200;
            }
            long now = SystemClock.uptimeMillis();
            activity.onTouchEvent(MotionEvent.obtain(now, now, step[0], ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        idle(400);
    }

    private long popups() {
        // Counts hotspot popups among the fragments, so tests can wait for one to open or all to
        // close.
        return activity.getSupportFragmentManager().getFragments().stream().filter(HotspotDialogFragment.class::isInstance).count();
    }

    /** Taps a hotspot and returns its popup, the only one open. */
    private Dialog popup(float x, float y, String title) {
        tap(x, y);
        Host.waitFor("the popup", () -> popups() == 1);
        Dialog dialog = ((HotspotDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(HotspotDialogFragment.TAG)).getDialog();
        assertEquals(title, text(dialog.findViewById(R.id.tv_title)));
        return dialog;
    }

    /** The popup of a hotspot as the server may send it. */
    private Dialog popup(String hotspot) throws IOException {
        // Single quotes become double ones so the JSON can be written inline; the parsed Feature
        // is shown as if the server had sent it.
        HotspotDialogFragment.create(activity.getSupportFragmentManager(), JacksonMapper.objectOrThrow(hotspot.replace('\'', '"'), Feature.class));
        Host.waitFor("the popup", () -> popups() == 1);
        return ((HotspotDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(HotspotDialogFragment.TAG)).getDialog();
    }

    /** The screen the app started, with the camera screen stopped behind it. */
    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // peekNextStartedActivity waits without taking the request, as the start can come after a
        // delay; the next line then takes it.
        Host.waitFor(type.getSimpleName(), () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Only the camera screen is paused and stopped; its state is not saved here.
        controller.pause().stop();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Closes a screen; the camera screen restarts and gets the result the screen left, if any. */
    private void back(ActivityController<? extends Activity> screen) {
        Intent result = shadowOf(screen.get()).getResultIntent();
        Parcel parcel = Parcel.obtain();
        if (result != null) {
            // Copied when the screen finishes, as Android copies it between the two screens.
            result.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
        }
        screen.pause().stop().destroy();
        // Restart comes before the result and resume after it, the order Android uses.
        controller.restart();
        if (result != null) {
            // The result always goes in with the full-screen player's request code, whichever
            // screen left it.
            shadowOf(activity).callOnActivityResult(FullscreenPlaybackActivity.REQUEST_CODE,
                    shadowOf(screen.get()).getResultCode(), Intent.CREATOR.createFromParcel(parcel));
        }
        controller.resume();
    }

    /** The window gives the view its surface, as Android does once it is shown. */
    private static void surfaceCreated(View view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
        // Iterates over a copy so a callback that adds or removes callbacks does not break the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** True once the video's frame is shown (nothing else fills the view). */
    private static boolean showsFrame(View view) {
        return ((ImageView) view).getDrawable() != null;
    }

    /** A finger drawn from right to left across the pager. */
    private static void swipe(ViewPager pager) {
        long now = SystemClock.uptimeMillis();
        // Twelve events, each 10 ms after the last: down at x 250, moves every 20 px down to 50,
        // and up at 30, a 220 px leftward drag at y 100.
        for (int x = 250; x >= 30; x -= 20) {
            int action = x == 250 ? MotionEvent.ACTION_DOWN : x == 30 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now += 10, action, x, 100, 0));
        }
    }

    /** The page the pager has moved to. */
    private static ViewGroup page(ViewPager pager) {
        // Child order need not match page order, so the current page is found by the position its
        // layout params hold.
        return (ViewGroup) IntStream.range(0, pager.getChildCount()).mapToObj(pager::getChildAt).filter(v ->
                (int) ReflectionHelpers.getField(v.getLayoutParams(), "position") == pager.getCurrentItem()).findFirst().get();
    }

    private static void expandAndMinimise(Activity screen) {
        View expanded = screen.findViewById(R.id.expanded_content);
        screen.findViewById(R.id.expand).performClick();
        // The content must show after expand and be hidden after minimise.
        assertTrue(expanded.isShown());
        screen.findViewById(R.id.minimise).performClick();
        assertFalse(expanded.isShown());
    }

    @Test
    public void hotspotPopupsOpenTheTableImageVideoAndGalleryScreens() {
        // Page one carries five hotspots; each popup is opened by tapping its point on the page.
        lookAtPage("a4_p1", 5);
        popup(45, 55, "Cockpit").findViewById(R.id.text_layout).performClick();
        ActivityController<TableHotSpotActivity> table = open(TableHotSpotActivity.class);
        // The table screen receives the cockpit image path.
        assertTrue(table.get().getIntent().getStringExtra(AbstractHotspotActivity.INTENT_EXTRA_IMAGE_PATH).endsWith("/a4_cockpit.png"));
        ViewGroup tabs = table.get().findViewById(R.id.tabcontainer);
        ViewGroup tables = table.get().findViewById(R.id.table_container);
        View copy = table.get().findViewById(R.id.disclaimer);
        // Three tabs, with the first one showing; the copy below changes with the tab.
        assertEquals("Petrol Diesel S line", text(tabs.getChildAt(0)) + " " + text(tabs.getChildAt(1)) + " " + text(tabs.getChildAt(2)));
        assertEquals("Official EU fuel consumption figures.", text(copy));
        tabs.getChildAt(2).performClick();
        // The third tab shows its own table and hides the first.
        assertTrue(tables.getChildAt(2).isShown() && !tables.getChildAt(0).isShown());
        assertEquals("S line adds sports suspension.", text(copy));
        expandAndMinimise(table.get());
        back(table);

        popup(45, 145, "Headlights").findViewById(R.id.text_layout).performClick();
        ActivityController<SingleImageActivity> image = open(SingleImageActivity.class);
        expandAndMinimise(image.get());
        back(image);

        Dialog quattro = popup(135, 55, "quattro");
        // The video popup shows a frame in its image before it is tapped.
        Host.waitFor("the video's frame in the popup", () -> showsFrame(quattro.findViewById(R.id.tv_image)));
        quattro.findViewById(R.id.tv_image).performClick();
        ActivityController<SingleVideoActivity> video = open(SingleVideoActivity.class);
        Host.waitFor("the preview frame", () -> showsFrame(video.get().findViewById(R.id.video_preview)));
        VideoPlayerFragment player = (VideoPlayerFragment) video.get().getSupportFragmentManager().findFragmentByTag(VideoPlayerFragment.TAG);
        // The player gets its surface before it can start playing.
        surfaceCreated(player.getView().findViewById(R.id.surfaceview_popup));
        Host.waitFor("the embedded player", player::isPlaying);
        player.getView().findViewById(R.id.surfaceview_popup).performClick();
        // Lets 2.5 s of virtual playback pass before pausing.
        idle(2500);
        player.getView().findViewById(R.id.controller_pause).performClick();
        assertFalse(player.isPlaying());
        // Paused, the controls keep the position and fast-forward goes on from it.
        player.getView().findViewById(R.id.controller_ffwd).performClick();
        idle(100);
        assertEquals("00:07", text(player.getView().findViewById(R.id.controller_time_current)));
        player.getView().findViewById(R.id.controller_pause).performClick();
        assertTrue(player.isPlaying());
        // Pausing the screen pauses the video.
        video.pause();
        // Checks the fragment's MediaPlayer itself.
        assertFalse(((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).isPlaying());
        video.resume();
        back(video);

        popup(225, 55, "Colours").findViewById(R.id.text_layout).performClick();
        ActivityController<MediaGalleryActivity> gallery = open(MediaGalleryActivity.class);
        ViewPager pager = gallery.get().findViewById(R.id.pager);
        // The gallery holds three items, and their titles show.
        assertTrue(pager.getAdapter().getCount() == 3 && gallery.get().findViewById(R.id.titles).isShown());
        expandAndMinimise(gallery.get());
        // After two swipes the pager is on the third item, whose image tap brings in a video
        // player fragment.
        swipe(pager);
        swipe(pager);
        page(pager).findViewById(R.id.imageview_image).performClick();
        Host.waitFor("the gallery's video", () -> gallery.get().getSupportFragmentManager().findFragmentByTag(VideoPlayerFragment.TAG) != null);
        back(gallery);
        // Once the gallery has closed, the Colours popup is gone from the camera screen.
        Host.waitFor("the popup to close", () -> popups() == 0);
    }

    @Test
    public void hotspotDataWithGapsOpensOnlyWhatItHolds() throws IOException {
        // A related video without transcodes: the popup shows, and its tap opens no screen without the video.
        popup("{'title':'quattro','relatedFeatures':[{'type':'videoFeature','fileReference':'/content/dam/vision/a4_quattro_still.png'}]}")
                .findViewById(R.id.tv_image).performClick();
        // The popup closes on the tap.
        Host.waitFor("the popup to close", () -> popups() == 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Spec tables whose first entry has no table: the first real table shows, and each tab shows its own.
        String table = "{'table':{'subType':'%s','copy':'%s copy','rows':[{'cells':[{'content':'1.8'}]}]}}";
        popup("{'title':'Specs','relatedFeatures':[{'type':'tableFeature','tables':[{}," + String.format(table, "Petrol", "Petrol") + ","
                + String.format(table, "Diesel", "Diesel") + "]}]}").findViewById(R.id.expand).performClick();
        // Built straight from the start request, without stopping the camera screen.
        TableHotSpotActivity screen = Robolectric.buildActivity(TableHotSpotActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ViewGroup tables = screen.findViewById(R.id.table_container);
        assertTrue(tables.getChildAt(0).isShown() && text(screen.findViewById(R.id.disclaimer)).equals("Petrol copy"));
        ((ViewGroup) screen.findViewById(R.id.tabcontainer)).getChildAt(1).performClick();
        assertTrue(tables.getChildAt(1).isShown() && !tables.getChildAt(0).isShown());
        assertEquals("Diesel copy", text(screen.findViewById(R.id.disclaimer)));
    }

    @Test
    public void galleryContentSlidesOverTheCameraAndShares() {
        lookAtPage("a4_p2", 2);
        // This point lies on page two's gallery augmentation.
        tap(250, 60);
        ViewPager slides = activity.findViewById(R.id.viewpager_gallery);
        Host.waitFor("the gallery", slides::isShown);
        assertEquals(3, slides.getAdapter().getCount());
        swipe(slides);
        // A slide page holds the image, the share button and the close button, in that order.
        View slide = page(slides).getChildAt(0);
        View shareButton = page(slides).getChildAt(1);
        View closeButton = page(slides).getChildAt(2);
        // Share sits at the image's bottom left, close at its top right.
        assertTrue(shareButton.getRight() < slide.getWidth() / 2 && shareButton.getTop() > slide.getHeight() / 2);
        assertTrue(closeButton.getLeft() > slide.getWidth() / 2 && closeButton.getBottom() < slide.getHeight() / 2);
        page(slides).getChildAt(1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The chooser wraps a send intent whose stream is the second slide's PNG, present on disk.
        assertTrue(share.getType().equals("image/png") && image.getName().endsWith("a4_slide2.png") && image.isFile());

        page(slides).getChildAt(2).performClick();
        // Closing hides the gallery and drops its adapter.
        Host.waitFor("the camera", () -> !slides.isShown() && slides.getAdapter() == null);
    }

    @Test
    public void inlineVideoPlaysPausesGoesFullScreenAndBackAndReportsItsEnd() {
        lookAtPage("a4_p3", 1);
        // The inline helper belongs to page three's trackable.
        VideoPlayerHelper inline = trackable("a4_p3").getVideoPlayerHelper();
        // One tap starts playback and shows a toast about pinching.
        tap(60, 50);
        Host.waitFor("inline playback", inline::isPlaying);
        assertEquals("Pinch the video to watch it full screen", text(((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)));
        idle(1000);
        // Further taps toggle between paused and playing.
        tap(60, 50);
        assertEquals(VideoPlayerHelper.MEDIA_STATE.PAUSED, inline.getStatus());
        tap(60, 50);
        Host.waitFor("inline playback again", inline::isPlaying);
        idle(1000);

        // Position before the pinch; full screen must not start earlier than this.
        int inlineAt = inline.getCurrentPosition();
        pinch();
        ActivityController<FullscreenPlaybackActivity> fullScreen = open(FullscreenPlaybackActivity.class);
        surfaceCreated(fullScreen.get().findViewById(R.id.surface_view));
        MediaPlayer player = ReflectionHelpers.getField(fullScreen.get(), "mMediaPlayer");
        Host.waitFor("full-screen playback", player::isPlaying);
        assertTrue(player.getCurrentPosition() >= inlineAt);
        idle(2000);
        // The back press leaves a result with the position reached, which back() hands to the
        // camera screen.
        fullScreen.get().onBackPressed();
        int reached = player.getCurrentPosition();
        back(fullScreen);
        // Inline playback picks up from at least where full screen stopped.
        Host.waitFor("inline playback from there", () -> inline.isPlaying() && inline.getCurrentPosition() >= reached);
        idle(1000);
        tap(60, 50);
        int paused = inline.getCurrentPosition();
        // The full-screen result was applied on its own return, not again on the next one.
        controller.pause().stop();
        controller.restart().resume();
        tap(60, 50);
        Host.waitFor("inline playback after a return", inline::isPlaying);
        assertTrue(inline.getCurrentPosition() >= paused);

        pinch();
        fullScreen = open(FullscreenPlaybackActivity.class);
        surfaceCreated(fullScreen.get().findViewById(R.id.surface_view));
        // Played to its end, the full-screen screen finishes itself.
        Host.waitFor("the end of the video", fullScreen.get()::isFinishing);
        back(fullScreen);
        // The completion event is logged under the FlurryAgent tag.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.startsWith("logEvent Content_video_completion")));

        // Page four's single augmentation opens full screen on one tap, without a pinch.
        look("a4_p4", 1);
        tap(60, 50);
        back(open(FullscreenPlaybackActivity.class));
    }

    @Test
    public void aFullScreenResultReachingARecreatedCameraScreenIsTakenBeforeItsTrackersLoad() {
        // The system may destroy the camera screen behind the full-screen video; the new one gets the result first.
        Intent launch = activity.getIntent();
        // Destroys the camera screen, as the system may while the player is on top.
        controller.pause().stop().destroy();
        // Built up to onPostCreate but not resumed, the point at which Android delivers a result
        // to a recreated activity.
        controller = Robolectric.buildActivity(InitialArActivity.class, launch).create().start().postCreate(null);
        activity = controller.get();
        StatusMovie movie = new StatusMovie();
        // The result names trackable index 2 before any trackers have loaded.
        movie.trackableIndex = 2;
        shadowOf(activity).callOnActivityResult(FullscreenPlaybackActivity.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(FullscreenPlaybackActivity.EXTRA_STATUS_MOVIE, movie));
        // With that result taken, the screen must still resume and show its menu.
        controller.resume().visible();
        Host.waitFor("the menu button", () -> activity.findViewById(R.id.ar_initial_menu_button).isShown());
    }

    @Test
    public void a360ImageOpensTheViewerWhichPansWithRotationAndDrag() {
        lookAtPage("a4_p5", 1);
        View rotate = activity.findViewById(R.id.ar_initial_rotate_your_device_button);
        Host.waitFor("the rotate button", rotate::isShown);
        // The rotate button starts the viewer with the 360 image path; that request is taken here.
        rotate.performClick();
        assertEquals("/content/dam/vision/a4_interior360_1024x256.png",
                shadowOf(activity).getNextStartedActivity().getStringExtra(ThreeSixtyViewActivity.EXTRA_IMAGE));
        // The tap on the image starts the viewer again, and open() takes that request.
        tap(30, 50);

        SensorManager sensors = activity.getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The rotation sensor is added before the viewer opens so the viewer can find it.
        shadowOf(sensors).addSensor(rotation);
        ActivityController<ThreeSixtyViewActivity> viewer = open(ThreeSixtyViewActivity.class);
        View panorama = ((ViewGroup) viewer.get().findViewById(android.R.id.content)).getChildAt(0);
        Host.waitFor("the image", () -> ReflectionHelpers.getField(panorama, "bitmap") != null);
        long now = SystemClock.uptimeMillis();
        // A 100 px drag to the left.
        viewer.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        viewer.get().onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        // The 1024 px image starts half way and follows the finger.
        assertEquals(412f, (float) ReflectionHelpers.getField(panorama, "x"), 0.01f);

        for (double turn : new double[] {0, Math.toRadians(10) / 2}) {
            // Held upright (90 degrees about x), then turned about the vertical.
            float a = (float) Math.sqrt(0.5);
            // Components are x, y, z, w in half angles: turn 0 gives x = w = √0.5, 90 degrees
            // about x, and the second reading uses half of 10 degrees.
            float[] quaternion = {(float) Math.cos(turn) * a, (float) Math.sin(turn) * a, (float) Math.sin(turn) * a, (float) Math.cos(turn) * a};
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(quaternion).build());
        }
        // 180 degrees of turn move the image by its width.
        assertEquals(412f + 1024f / 18, (float) ReflectionHelpers.getField(panorama, "x"), 0.01f);
        back(viewer);
    }

    @Test
    public void anAdvertShowsItsHotspotGalleryAndVideoWithoutADownload() {
        // The advert carries four augmentations.
        look("r8_advert", 4);
        popup(35, 35, "V10 engine");
        // A tap near the right edge opens its gallery, which is then closed by its close button.
        tap(285, 60);
        Host.waitFor("the gallery", () -> activity.findViewById(R.id.viewpager_gallery).isShown());
        page(activity.findViewById(R.id.viewpager_gallery)).getChildAt(2).performClick();
        tap(70, 150);
        VideoPlayerHelper inline = trackable("r8_advert").getVideoPlayerHelper();
        Host.waitFor("the advert's video", inline::isPlaying);
        // Seeing an advert leaves brochure mode off.
        assertFalse(Data.getInstance().mBrochureMode);
        // On a return to the screen the advert's video, which comes after its hotspot, loads again.
        controller.pause().stop();
        controller.restart().resume();
        // Waits until the video helper is READY again.
        Host.waitFor("the advert's video loaded again", () -> inline.getStatus() == VideoPlayerHelper.MEDIA_STATE.READY);
    }
}
