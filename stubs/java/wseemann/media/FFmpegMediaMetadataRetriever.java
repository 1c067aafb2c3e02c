/*
 * Stand-in for wseemann.media.FFmpegMediaMetadataRetriever (FFmpegMediaMetadataRetriever library),
 * whose real package needs Android native libraries. It hands on to
 * android.media.MediaMetadataRetriever.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

public class FFmpegMediaMetadataRetriever {

    public static final int OPTION_CLOSEST_SYNC = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;

    private final MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

    /**
     * The app passes URLs; the platform takes those through the form with headers.
     */
    public void setDataSource(String path) {
        mRetriever.setDataSource(path, new HashMap<String, String>());
    }

    public Bitmap getFrameAtTime() {
        return mRetriever.getFrameAtTime();
    }

    public Bitmap getFrameAtTime(long timeUs, int option) {
        return mRetriever.getFrameAtTime(timeUs, option);
    }

    public void release() {
        try {
            mRetriever.release();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
