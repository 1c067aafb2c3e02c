/*
 * Robolectric tests that run the embedded player in SingleVideoActivity and the
 * FullscreenPlaybackActivity through lifecycle steps and through a source that fails to open.
 * Before each test the local Host is started, VIDEO is registered with StandInMedia, and every
 * shadow MediaPlayer is set to emulate invalid-state failures. Surfaces are handed to the views by
 * hand through surfaceCreated, and Host.waitFor polls until playback or closing has happened.
 */
package uk.co.evrirel.vision.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import uk.co.evrirel.vision.Host;
import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.StatusMovie;
import uk.co.evrirel.vision.stubs.StandInMedia;
import uk.co.evrirel.vision.ui.hotspot.AbstractHotspotActivity;
import uk.co.evrirel.vision.ui.video.FullscreenPlaybackActivity;
import uk.co.evrirel.vision.ui.video.SingleVideoActivity;
import uk.co.evrirel.vision.ui.video.VideoPlayerFragment;

/** The embedded and the full-screen player across pauses and errors. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayersTest {

    /**
     * A loopback address on Host.PORT, so playback reads from the Host started in setUp.
     */
    private static final String VIDEO = "http://127.0.0.1:" + Host.PORT + "/content/dam/vision/a4_quattro.mp4";

    @Before
    public void setUp() throws Exception {
        Host.start();
        StandInMedia.video(VIDEO);
        // A call the player's state does not allow fails as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /** The window gives the view its surface, as Android does once it is shown. */
    private static void surfaceCreated(View view) {
        // The callbacks are copied first, so a callback that adds or removes callbacks during
        // surfaceCreated does not disturb the loop.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * The extras carry the video URL, a still image and EXTRA_LAUNCH_FULL_MODE set to true; setup
     * runs the activity up to resumed.
     */
    private static ActivityController<SingleVideoActivity> singleVideo(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleVideoActivity.class)
                .putExtra(AbstractHotspotActivity.INTENT_EXTRA_VIDEO_PATH, url)
                .putExtra(AbstractHotspotActivity.INTENT_EXTRA_IMAGE_PATH, "/content/dam/vision/a4_quattro_still.png")
                .putExtra(SingleVideoActivity.EXTRA_LAUNCH_FULL_MODE, true);
        return Robolectric.buildActivity(SingleVideoActivity.class, intent).setup();
    }

    @Test
    public void theEmbeddedPlayerPlaysOnAfterHomeAndReportsAVideoItCannotOpen() {
        ActivityController<SingleVideoActivity> video = singleVideo(VIDEO);
        VideoPlayerFragment player = (VideoPlayerFragment) video.get().getSupportFragmentManager().findFragmentByTag(VideoPlayerFragment.TAG);
        // Playback waits for the fragment's surface, so it has to be created before isPlaying can
        // become true.
        surfaceCreated(player.getView().findViewById(R.id.surfaceview_popup));
        Host.waitFor("the embedded player", player::isPlaying);
        // Home and back: the surface is made again; the video plays on and taps reach the controls.
        video.pause().stop();
        video.restart().resume();
        surfaceCreated(player.getView().findViewById(R.id.surfaceview_popup));
        // This is checked at once, with no wait, so playback must carry on through the stop and
        // restart.
        assertTrue(player.isPlaying());
        video.pause().stop().destroy();

        String missing = VIDEO.replace("a4_quattro", "missing");
        // The shadow player throws this IOException when the missing URL is set as its data
        // source, which drives the error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
        ActivityController<SingleVideoActivity> broken = singleVideo(missing);
        // On the failure the fragment is removed, and the error toast is expected to hold the
        // video_error string.
        Host.waitFor("the player to close", () -> broken.get().getSupportFragmentManager().findFragmentByTag(VideoPlayerFragment.TAG) == null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.video_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFullScreenPlayerResumesFromItsPositionAfterAPartlyCoveringScreen() {
        // Playback starts from 3000 ms, already playing, in landscape.
        StatusMovie movie = new StatusMovie();
        movie.movieName = VIDEO;
        movie.currentSeekPosition = 3000;
        movie.playing = true;
        movie.orientationScreen = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullscreenPlaybackActivity.class)
                .putExtra(FullscreenPlaybackActivity.EXTRA_STATUS_MOVIE, movie);
        ActivityController<FullscreenPlaybackActivity> screen = Robolectric.buildActivity(FullscreenPlaybackActivity.class, intent).setup();
        FullscreenPlaybackActivity activity = screen.get();
        surfaceCreated(activity.findViewById(R.id.surface_view));
        // mMediaPlayer is private, so it is read by reflection, and read again after each step
        // because resuming replaces the player.
        Host.waitFor("full-screen playback", () -> ReflectionHelpers.<MediaPlayer>getField(activity, "mMediaPlayer").isPlaying());
        // A screen partly over it: paused and resumed with its surface kept, so a new player starts.
        screen.pause().resume();
        MediaPlayer preparing = ReflectionHelpers.getField(activity, "mMediaPlayer");
        // The new player reports the video's size while it prepares.
        activity.onVideoSizeChanged(preparing, 1280, 720);
        // Paused again before it is prepared: the position to resume from is kept.
        screen.pause().resume();
        // The wait also ends if the activity finishes, so a failure shows up in the next assertion
        // instead of a timeout.
        Host.waitFor("full-screen playback again", () -> activity.isFinishing()
                || ReflectionHelpers.<MediaPlayer>getField(activity, "mMediaPlayer").isPlaying());
        assertFalse(activity.isFinishing());
        // A position of at least 3000 shows that the saved position survived the second pause
        // before preparation, instead of starting again from zero.
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(activity, "mMediaPlayer").getCurrentPosition() >= 3000);
        screen.pause().stop().destroy();
    }
}
