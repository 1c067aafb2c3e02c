/*
 * Shows a video's still image and a preview frame taken from the video itself, and opens
 * VideoPlayerFragment for the video URL when the image is tapped, or at once when the
 * launch-full-mode extra is true. assertData requires both the video and the image path extras;
 * updateView reads them, loads the image, wires the tap and starts a background task that grabs
 * the preview frame. The player fragment reports its exit through the state listener, which hides
 * it again.
 */
package uk.co.evrirel.vision.ui.video;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.ui.hotspot.AbstractHotspotActivity;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class SingleVideoActivity extends AbstractHotspotActivity implements View.OnClickListener, VideoPlayerFragment.VideoFragmentStateListener {

    public static final String TAG = SingleVideoActivity.class.getSimpleName();

    /**
     * Intent key; when absent or false, the player opens only on a tap on the image.
     */
    public static final String EXTRA_LAUNCH_FULL_MODE = "uk.co.evrirel.vision.ui.activity_popupt_video.SingleVideoActivity.EXTRA_LAUNCH_FULL_MODE";
    private ImageView playVideoImage;
    private ImageView videoPreview;
    private RetrieveFirstFrameTask retrieveFrameTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_video);

        playVideoImage = (ImageView) findViewById(R.id.image);
        videoPreview = (ImageView) findViewById(R.id.video_preview);
    }

    @Override
    protected void updateView(Bundle extras) {
        super.updateView(extras);

        String imagePath = extras.getString(INTENT_EXTRA_IMAGE_PATH);
        ImageLoader.setImage(playVideoImage, imagePath);

        final String videoUrl = extras.getString(INTENT_EXTRA_VIDEO_PATH);

        if (extras.containsKey(EXTRA_LAUNCH_FULL_MODE)) {
            boolean showFullScreen = extras.getBoolean(EXTRA_LAUNCH_FULL_MODE);
            if (showFullScreen) {
                VideoPlayerFragment.show(getSupportFragmentManager(), videoUrl);
            }
        }

        playVideoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerFragment.show(getSupportFragmentManager(), videoUrl);
            }
        });

        // A new frame task starts on every updateView call; onDestroy cancels only the last one
        // stored here.
        retrieveFrameTask = new RetrieveFirstFrameTask();
        retrieveFrameTask.execute(videoUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task cancelled here with interruption does not deliver its bitmap to onPostExecute, so
        // the preview is not touched after destruction.
        if (retrieveFrameTask != null && retrieveFrameTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            retrieveFrameTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Shows both images again before finishing the activity.
        playVideoImage.setVisibility(View.VISIBLE);
        videoPreview.setVisibility(View.VISIBLE);
        finish();
    }

    @Override
    protected void assertData(Bundle extras) {
        if (!extras.containsKey(INTENT_EXTRA_VIDEO_PATH)) {
            throw new IllegalArgumentException("must provide " + INTENT_EXTRA_VIDEO_PATH + " in activity intent");
        }
        if (!extras.containsKey(INTENT_EXTRA_IMAGE_PATH)) {
            throw new IllegalArgumentException("must provide " + INTENT_EXTRA_IMAGE_PATH + " in activity intent");
        }
    }

    @Override
    public void onExitPlayerFragment() {
        VideoPlayerFragment.hide(getSupportFragmentManager());
    }

    /**
     * Grabs one frame in the background and hands it to the preview view on the main thread; the
     * progress type is never published.
     */
    private class RetrieveFirstFrameTask extends AsyncTask<String, Bitmap, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;

            String videoUrl = params[0];
            FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
            try {
                mmr.setDataSource(videoUrl);
                // The first frame is fetched first; only when that succeeds is the closest sync
                // frame near 1000000 microseconds, one second in, tried, with the first frame kept
                // if that call returns null.
                bitmap = mmr.getFrameAtTime();
                if (bitmap != null) {
                    Bitmap bitmapWithOption = mmr.getFrameAtTime(1000000L, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    bitmap = bitmapWithOption != null ? bitmapWithOption : bitmap;
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                Log.e(TAG, "problem retrieving frame " + ex);
                bitmap = null;
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                Log.e(TAG, "problem retrieving frame " + ex);
                bitmap = null;
            } finally {
                // The retriever is released on every path; an exception from release is only
                // logged, so a frame already obtained is still returned.
                try {
                    mmr.release();
                } catch (RuntimeException ex) {
                    Log.e(TAG, "problem retrieving frame " + ex);
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null bitmap leaves the preview view as it was and is only logged.
            if (bitmap != null) {
                videoPreview.setImageBitmap(bitmap);
            } else {
                Log.e(TAG, "problem retrieving first frame");
            }
        }
    }
}
