/*
 * Video content: a video-type augmentation built from the image at imagePath, read from disk. tick
 * asks the activity to show the video at vidUrl, inline or not, and records the scan. initVideo
 * builds a player helper for the same URL.
 */
package uk.co.evrirel.vision.contenttypes;

import android.app.Activity;
import android.media.MediaPlayer;

import uk.co.evrirel.vision.ar.texture.Texture;
import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.MainArActivity;
import uk.co.evrirel.vision.ui.video.VideoPlayerHelper;

public class ContentVideo extends ContentImage {

    private String vidUrl = null;
    private boolean inline;

    public ContentVideo(Brochure brochure, String imagePath, String markerName, float x, float y, String videoUrl, boolean inline) {
        // A null AssetManager makes ContentImage load the image from disk.
        super(imagePath, null, markerName, x, y);

        vidUrl = videoUrl;

        this.inline = inline;

        if (brochure != null) {
            setBrochure(brochure);
        }
    }

    @Override
    public void tick() {
        MainArActivity activity = getActivity().get();
        activity.showVideo(getMarkerName(), vidUrl, inline);
        AnalyticsHelper.trackTriggerScan(getBrochure(), "Video", getMarkerName());
    }

    @Override
    protected void makeAugmentation(Texture tex) {
        super.makeAugmentation(tex, AUG_VIDEO);
    }

    public String getVidUrl() {
        return vidUrl;
    }

    public String toString() {

        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("videoURL: ").append(vidUrl).append("\n");
        sb.append("inline: ").append(inline).append("\n");

        return sb.toString();
    }

    public boolean isInline() {
        return inline;
    }

    /**
     * Returns a new helper on each call, set to load from position zero without starting playback,
     * and the caller owns it. The int given goes straight to the helper's constructor.
     */
    public VideoPlayerHelper initVideo(int position, Activity activity, MediaPlayer.OnCompletionListener completionListener) {
        final VideoPlayerHelper videoPlayerHelper = new VideoPlayerHelper(position);
        videoPlayerHelper.init();
        videoPlayerHelper.setActivity(activity);
        videoPlayerHelper.setOnCompletionListener(completionListener);
        videoPlayerHelper.setUrl(vidUrl);

        videoPlayerHelper.setSeekPosition(0);
        videoPlayerHelper.setShouldPlayImmediately(false);
        videoPlayerHelper.setLoadRequested(true);
        // Inline content gets ON_TEXTURE_FULLSCREEN and other content gets FULLSCREEN.
        videoPlayerHelper.setCanRequestType(isInline() ?
                VideoPlayerHelper.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN : VideoPlayerHelper.MEDIA_TYPE.FULLSCREEN);
        return videoPlayerHelper;
    }
}
