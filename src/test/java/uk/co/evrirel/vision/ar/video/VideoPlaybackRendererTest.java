/*
 * Reloads a fresh VideoPlayerHelper at position 2000, once without and once with play, after
 * registering its URL with StandInMedia. A second of main-looper time is allowed each pass, after
 * which the player must be READY when play is false and PLAYING when it is true.
 */
package uk.co.evrirel.vision.ar.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.evrirel.vision.stubs.StandInMedia;
import uk.co.evrirel.vision.ui.video.VideoPlayerHelper;

@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackRendererTest {

    @Test
    public void aReloadedVideoPlaysOnlyWhenAsked() {
        String url = "http://127.0.0.1/content/dam/vision/film.mp4";
        StandInMedia.video(url);
        // Each pass builds a new helper, so the state of the first pass cannot carry into the
        // second.
        for (boolean play : new boolean[] {false, true}) {
            VideoPlayerHelper video = new VideoPlayerHelper(0);
            video.init();
            video.setupSurfaceTexture(1);
            video.setUrl(url);
            video.setCanRequestType(VideoPlayerHelper.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN);
            new VideoPlaybackRenderer().reload(video, 2000, play);
            // idleFor advances the clock one second and runs every main-looper task that falls due
            // within it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(play ? VideoPlayerHelper.MEDIA_STATE.PLAYING : VideoPlayerHelper.MEDIA_STATE.READY, video.getStatus());
        }
    }
}
