/*
 * Abstract activity for the augmented reality view that adds popups, inline video zoom and a
 * trackable-loss watchdog on top of VideoPlaybackActivity. Callers call updateLastTrackedItemTime
 * while a target is seen and onNewTrackableVisible when one appears. A one-thread scheduler
 * created in onStart then checks once a second, and after more than a second without an update it
 * removes the hotspot dialog, pauses the inline video and hides the rotate button on the UI
 * thread. A pinch that ends while any trackable's video is playing opens that video full screen.
 * On return, onActivityResult records analytics and restores the seek position, and it keeps the
 * result bundle so onResume can resume inline playback.
 */
package uk.co.evrirel.vision.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.ar.ARTrackable;
import uk.co.evrirel.vision.ar.ARTrackableManager;
import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.model.StatusMovie;
import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.hotspot.HotspotDialogFragment;
import uk.co.evrirel.vision.ui.video.FullscreenPlaybackActivity;
import uk.co.evrirel.vision.ui.video.VideoPlayerHelper;
import uk.co.evrirel.vision.util.LogUtils;
import uk.co.evrirel.vision.ws.DownloadIndexService;

/**
 * Activity displaying the Augmented Reality stream and overlays
 */
public abstract class MainArActivity extends VideoPlaybackActivity {
    public static final String TAG = "Audi";

    protected String videoUrl;
    /**
     * Marker passed to playInlineVideo when a pinch ends and to pauseInlineVideoIfPlaying when
     * tracking is lost; nothing in this class assigns it.
     */
    protected String videoMarker;

    protected Data applicationData;
    protected Brochure mBrochure;
    protected Map<String, Brochure> mBrochureMap;

    /**
     * Overlay view with id popup, looked up in onPostCreate; hidePopups collapses it.
     */
    private View popupLayout;

    /**
     * Wall-clock millis of the last tracked frame. It is written by updateLastTrackedItemTime and
     * read on the scheduler thread, which is why it is volatile; 0 means nothing has been tracked.
     */
    private volatile long lastTrackedItem = 0;
    /**
     * Handle to the repeating once-a-second check. It is cancelled when tracking is lost, on
     * pause, and before a replacement is scheduled.
     */
    private Future<?> trackableWatcher;
    /**
     * Single-thread scheduler created in each onStart and shut down in onStop, so the watchdog
     * runs only while the activity is started.
     */
    private ScheduledExecutorService scheduler;

    private Boolean overlaysHidden = false;

    protected Button rotateDeviceButton;
    private boolean initialised = false;
    /**
     * Result bundle from the fullscreen player. onActivityResult stores it, and onResume processes
     * it and then clears it.
     */
    private Bundle forProcessingWithArResume;
    /**
     * Set by determinePlayState on each touch down; it decides whether touches reach the scale
     * detector.
     */
    private boolean mVideosArePlaying;

    protected ScaleGestureDetector scaleGestureDetector;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setBackgroundDrawable(null);
        super.onCreate(savedInstanceState);

        applicationData = Data.getInstance();


        // The detector is created here, but onTouchEvent feeds it events only while a video is
        // playing.
        scaleGestureDetector = new ScaleGestureDetector(this, new VideoOnScaleGestureListener());

    }

    /**
     * A mechanism for detecting scale gestures on inline video to expand to full screen
     */
    public class VideoOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Returning true lets the detector carry on with the gesture so that onScaleEnd is
         * reached.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * When the pinch finishes, the video for videoMarker is played with the full-screen flag
         * set, whatever the scale factor was.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {//finalize the scale
            LogUtils.LOGD("VIDEO", "MainArActivity onScaleEnd play full screen");
            playInlineVideo(videoMarker, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.LOGD("VIDEO", "MainAROnStart");
        // A new pool is needed on every start because onStop calls shutdownNow, after which the
        // old pool can no longer schedule tasks.
        scheduler = Executors.newScheduledThreadPool(1);
        AnalyticsHelper.onStart(this);
    }

    /**
     * Acts only when the bundle holds a StatusMovie. For a valid trackable index it restores the
     * seek position, resumes inline playback from the expanded state and restarts the watchdog.
     * Once the key is present, the stored bundle is cleared whether or not the index was valid.
     */
    private void checkARValuesFromOnActivityResultBundle(Bundle bundle) {
        if (bundle != null && bundle.containsKey(FullscreenPlaybackActivity.EXTRA_STATUS_MOVIE)) {
            StatusMovie statusMovie = (StatusMovie) bundle.getSerializable(FullscreenPlaybackActivity.EXTRA_STATUS_MOVIE);
            if (isTrackableIndexValid(statusMovie.trackableIndex)) {
                LogUtils.LOGD("VIDEO", String.format("on activity result, was playing %s move %s", statusMovie.playing, statusMovie.movieName));
                updateSeekPosition(statusMovie.trackableIndex, statusMovie.currentSeekPosition);
                resumeInlineFromExpanded(statusMovie.trackableIndex, statusMovie.currentSeekPosition, statusMovie.playing);
                onNewTrackableVisible();
            }
            forProcessingWithArResume = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs the lost-tracking path, which also cancels the watcher, so the dialog, video and
        // rotate button are reset before the scheduler is shut down.
        onTrackableNotVisible();
        AnalyticsHelper.onStop();
        LogUtils.LOGD("VIDEO", "MainAROnStop");
        scheduler.shutdownNow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the watchdog while the activity is paused; cancel(true) also interrupts a check
        // that is in the middle of running.
        if (trackableWatcher != null && !trackableWatcher.isCancelled()) {
            trackableWatcher.cancel(true);
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Every subclass layout must contain a view with id popup, otherwise creation fails here.
        popupLayout = findViewById(R.id.popup);
        if (popupLayout == null) {
            throw new IllegalStateException("subclasses must include a popup and header in layout");
        }
    }

    /**
     * Returns true only when the popup view was visible or invisible and has now been set to GONE;
     * returns false if it was already gone.
     */
    protected boolean hidePopups() {
        boolean hid = false;
        if (popupLayout != null && popupLayout.getVisibility() != View.GONE) {
            popupLayout.setVisibility(View.GONE);
            hid = true;
        }
        return hid;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Data.onDestroy();
        DownloadIndexService.forgetExecution();
    }

    /**
     * Show the popup overlay for the given target
     *
     * @param targetId The text tag of the popup
     * @param feature  The content of the popup
     */
    public void showPopup(final String targetId, final Feature feature) {

        final FragmentManager manager = getSupportFragmentManager();

        // The fragment manager is captured on the calling thread and the dialog is created on the
        // UI thread, so this may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HotspotDialogFragment.create(manager, feature);
            }
        });

    }


    public void hidePopup() {
        final FragmentManager manager = getSupportFragmentManager();

        // Removal is posted to the UI thread, so callers on other threads may use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HotspotDialogFragment.remove(manager);
            }
        });
    }

    /**
     * Show a toast on the UI thread to display an error message
     */
    protected void setMessage(final int message) {
        // Unlike the BaseActivity version, the toast is posted through runOnUiThread, so it can be
        // requested from a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainArActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void onResume() {
        // disable the transition animation
        overridePendingTransition(0, 0);
        // Clears any leftover hotspot dialog before the stored fullscreen result is applied.
        hidePopup();
        // process a result stored by onActivityResult, which comes after onStart; the bundle may be null
        checkARValuesFromOnActivityResultBundle(forProcessingWithArResume);
        super.onResume();
    }

    @Override
    public void processForTrackable(ARTrackable trackable) {
        // Only ever latches the flag to true; nothing in this class clears it.
        if (!overlaysHidden) {
            overlaysHidden = true;
        }
    }

    @Override
    public void processFrame() {
        if (!initialised) {
            initialised = true;
        }
    }

    protected void onTrackableNotVisible() {
        // Zero marks that nothing is tracked. The watcher is then cancelled so that this loss
        // handling does not repeat every second.
        lastTrackedItem = 0;
        if (trackableWatcher != null && !trackableWatcher.isCancelled()) {
            trackableWatcher.cancel(true);
        }
        hidePopup();
        pauseInlineVideoIfPlaying(videoMarker);
        // Dereferenced without a null check, so the subclass must assign rotateDeviceButton before
        // tracking can be lost or the activity stops.
        rotateDeviceButton.setVisibility(View.GONE);
    }

    protected void onNewTrackableVisible() {
        LogUtils.LOGD("VIDEO", "started tracking");

        // Each new sighting replaces any running watchdog with a fresh one.
        trackCurrentlyViewedTrackable();
    }

    protected void updateLastTrackedItemTime() {
        lastTrackedItem = System.currentTimeMillis();
    }

    private void trackCurrentlyViewedTrackable() {

        // Example: with the last update at 10,000 ms, a check at 11,200 ms gives a gap of 1,200 >
        // 1000, so loss handling is posted to the UI thread; a check at 10,900 ms gives 900 and
        // only logs that the tracker was seen. Because lastTrackedItem starts at 0, a watchdog
        // started before any update reports loss on its first run.
        final Runnable checker = new Runnable() {
            public void run() {

                // Get the timestamp now.
                final long currentTime = System.currentTimeMillis();

                // If nothing has been tracked for over a second, treat the trackable as lost.
                if ((currentTime - lastTrackedItem) > 1000) {
                    LogUtils.LOGD("TRACKER", "tracker NOT seen");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onTrackableNotVisible();
                        }
                    });
                } else {
                    LogUtils.LOGD("TRACKER", "tracker seen");
                }
            }
        };


        // Cancels any live watcher so that only one checker exists. The new one first runs after 1
        // second and then every second.
        if (trackableWatcher != null && !trackableWatcher.isCancelled() && !trackableWatcher.isDone()) {
            trackableWatcher.cancel(true);
        }
        trackableWatcher = scheduler.scheduleAtFixedRate(checker, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * True while a watchdog is scheduled and has been neither cancelled nor completed.
     */
    protected boolean getIsWatchingTrackable() {
        return trackableWatcher != null && !trackableWatcher.isCancelled() && !trackableWatcher.isDone();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                /*get play state before any scale event might alter it
                *
                * this is not possible in onScaleBegin as scale gesture detector
                *eats action down so wouldn't be informed of the play state
                */

                determinePlayState();
                break;
            default :
                break;
        }

        // Touches reach the scale detector only if a video was playing at the last touch down, so
        // pinches over paused videos are ignored; the event is always passed on to super.
        if (mVideosArePlaying) {
            scaleGestureDetector.onTouchEvent(event);
        }


        return super.onTouchEvent(event);
    }

    /**
     * check each trackablehelper to see if the video is playing
     * if it is note it in the members
     * if any are playing, allow zoom to full screen
     */
    private void determinePlayState() {
        // Reset on every call so that a video that has since stopped no longer enables zoom;
        // trackables without a helper are skipped.
        mVideosArePlaying = false;
        ARTrackable[] mTrackable = ARTrackableManager.getInstance().getTrackables();
        for (ARTrackable track : mTrackable) {
            VideoPlayerHelper trackableHelper = track.getVideoPlayerHelper();
            if (trackableHelper != null && trackableHelper.isPlaying()) {
                mVideosArePlaying = true;
            }
        }
    }

    @Override
    public boolean onTouch(View pView, MotionEvent motionEvent) {
        // Views that use this activity as their touch listener go through the same gesture
        // handling as the activity itself.
        return onTouchEvent(motionEvent);
    }

    public abstract void showVideo(String currentTarget, String videoUrl, boolean fullscreenRequired);


    /**
     * Launches the 360 viewer with imageName as its extra; no result is requested.
     */
    public void show360prompt(String imageName) {
        Intent i = new Intent(this, ThreeSixtyViewActivity.class);
        i.putExtra(ThreeSixtyViewActivity.EXTRA_IMAGE, imageName);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.LOGD("VIDEO","MainArActivity on Activity result");
        // Handles only results from the fullscreen player that are OK or CANCELED and carry a
        // non-empty extras bundle.
        if (FullscreenPlaybackActivity.REQUEST_CODE == requestCode && (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) && data != null && data.getExtras() != null) {

            Bundle bundle = data.getExtras();
            if (bundle.containsKey(FullscreenPlaybackActivity.EXTRA_STATUS_MOVIE)) {
                // keep a copy of the bundle
                // process it in onResume
                forProcessingWithArResume = bundle;
                // now update the Ar view
                StatusMovie statusMovie = (StatusMovie) data.getSerializableExtra(FullscreenPlaybackActivity.EXTRA_STATUS_MOVIE);
                // The seek and play state go to the trackable's helper now, while the inline
                // resume waits for onResume, which reads forProcessingWithArResume.
                restartInfoVideoHelper(statusMovie);
            }
        }
    }

    /**
     * Restart the info video which was playing at the time we switched to full screen
     */
    private void restartInfoVideoHelper(StatusMovie statusMovie) {
        if (statusMovie != null) {

            ARTrackableManager trackableManager = ARTrackableManager.getInstance();
            ARTrackable[] mTrackable = trackableManager.getTrackables();
            // track if the movie is completed or we have not seen the end
            if (statusMovie.movieDuration == statusMovie.currentSeekPosition) {
                // Only an exact match counts as completion: a duration of 30000 with a seek of
                // 30000 logs completion, while a seek of 29990 goes to the drop-off branch with
                // both values.
                AnalyticsHelper.trackOnVideoCompleted(statusMovie.fileName, statusMovie.movieName);
            } else {
                AnalyticsHelper.trackVideoDropoff(statusMovie.fileName, statusMovie.movieName, statusMovie.movieDuration, statusMovie.currentSeekPosition);
            }

            // When the stored index is not valid, the trackable is found instead by matching
            // movieName against the target names of VIDEO trackables. The loop stops at the first
            // match and changes nothing if none match.
            if (!isTrackableIndexValid(statusMovie.trackableIndex)) {

                // find the trackable that processed the video.
                Boolean indexChanged = false;
                int i = 0;
                while (i < mTrackable.length && !indexChanged) {
                    ARTrackable track = mTrackable[i];
                    if (track.getType() == VIDEO && track.getTargetName() != null && TextUtils.equals(statusMovie.movieName, track.getTargetName())) {
                        track.getVideoPlayerHelper().setSeekPosition(statusMovie.currentSeekPosition);
                        track.getVideoPlayerHelper().setShouldPlayImmediately(statusMovie.playing);
                        indexChanged = true;
                    }
                    i++;
                }
            } else {
                // index is same as the one supplied
                mTrackable[statusMovie.trackableIndex].getVideoPlayerHelper().setSeekPosition(statusMovie.currentSeekPosition);
                mTrackable[statusMovie.trackableIndex].getVideoPlayerHelper().setShouldPlayImmediately(statusMovie.playing);
            }
        }
    }

    /**
     * Returns mBrochure, which nothing in this class assigns.
     */
    public Brochure getBrochure() {
        return mBrochure;
    }
}
