/*
 * Stand-in for what the platform's media framework reads from a video of the stand-in server
 * (which serves a few bytes for any .mp4 name): Robolectric's MediaPlayer and
 * MediaMetadataRetriever are told that the video at a URL is a clip of DURATION ms whose frames
 * are plain bitmaps.
 */
package uk.co.evrirel.vision.stubs;

import android.graphics.Bitmap;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class StandInMedia {

    public static final int DURATION = 10000;

    private StandInMedia() {
    }

    /**
     * Makes the video at url playable (prepared 100 ms after it is asked for) and gives it a first
     * frame (Robolectric's getFrameAtTime() asks for 1 us) and a frame at 1 s.
     */
    public static void video(String url) {
        DataSource source = DataSource.toDataSource(url);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(source, 1, frame);
        ShadowMediaMetadataRetriever.addFrame(source, 1000000, frame);
    }
}
