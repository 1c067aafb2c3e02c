/*
 * A media list for a gallery built from features. Image paths and videos are kept in separate
 * lists but addressed by one position index, with every image first and the videos after them.
 * Features that fail assertMedia are logged and skipped. The gallery can be passed in a Parcel,
 * which it writes and reads in the same field order.
 */
package uk.co.evrirel.vision.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.ui.hotspot.HotspotActivityType;

public class MediaGallery implements Parcelable {

    public static final String TAG = MediaGallery.class.getSimpleName();

    private final List<Video> videos = new ArrayList<>();
    private final List<String> images = new ArrayList<>();

    /**
     * Reads in the same order writeToParcel writes: the image list, then the video count, then
     * each video.
     */
    MediaGallery(Parcel in) {
        in.readStringList(images);
        int numVideos = in.readInt();
        for (int i = 0; i < numVideos; i ++) {
            videos.add((Video) in.readParcelable(Video.class.getClassLoader()));
        }
    }

    public MediaGallery(List<Feature> mediaFeatures) {
        addMediaFromFeatures(mediaFeatures);
    }

    public int getSize() {
        return videos.size() + images.size();
    }

    /**
     * Positions below images.size() are images, and the rest map to the video at i -
     * images.size(). For example, 2 images and 3 videos give a size of 5, and i = 3 returns the
     * preview path of video 1.
     */
    public String getMediaImageAt(final int i) {
        String path;
        if (i < images.size()) {
            path = images.get(i);
        } else if (i < videos.size() + images.size()) {
            // When images is empty, i - images.size() equals i, so both branches give the same
            // index.
            final int index = images.isEmpty() ? i : i - images.size();
            path = videos.get(index).previewPath;
        } else {
            throw new IndexOutOfBoundsException("no media available for position " + i);
        }
        return path;
    }

    /**
     * Expects a video position; with 2 images, i = 1 gives index -1 and get() throws
     * IndexOutOfBoundsException.
     */
    public String getVideoAt(final int i) {
        final int index = images.isEmpty() ? i : i - images.size();
        return videos.get(index).videoPath;
    }

    public String getKeyframeAt(final int i) {
        final int index = images.isEmpty() ? i : i - images.size();
        return videos.get(index).keyframePath;
    }

    public HotspotActivityType getType(final int i) {
        HotspotActivityType type;
        if (i < images.size()) {
            type = HotspotActivityType.IMAGE;
        } else if (i < videos.size() + images.size()) {
            type = HotspotActivityType.VIDEO;
        } else {
            throw new IndexOutOfBoundsException("no media available for position " + i);
        }
        return type;
    }

    /**
     * Images store the file reference. Videos store the file reference as the preview, the
     * keyframe, and the transcode's getSomo_http() value.
     */
    private void addMediaFromFeatures(List<Feature> mediaFeatures) {
        for (Feature feature : mediaFeatures) {
            final HotspotActivityType type = HotspotActivityType.getFeature(feature.getType());
            try {
                assertMedia(type, feature);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "invalid media");
                continue;
            }

            switch (type) {
                case VIDEO:
                    videos.add(new Video(feature.getFileReference(), feature.getKeyframe(), feature.getTranscodes().getSomo_http()));
                    break;
                case IMAGE:
                    images.add(feature.getFileReference());
                    break;
            }
        }
    }

    private static final class Video implements Parcelable {
        private final String previewPath;
        private final String videoPath;
        private final String keyframePath;


        /**
         * The parameters run preview, keyframe, video, while the fields and the parcel order run
         * preview, video, keyframe; callers must pass arguments in parameter order.
         */
        Video(String previewPath, String keyframe, String videoPath) {
            this.previewPath = previewPath;
            this.videoPath = videoPath;
            this.keyframePath = keyframe;
        }

        Video(Parcel in) {
            previewPath = in.readString();
            videoPath = in.readString();
            keyframePath = in.readString();
        }

        public String getPreviewPath() {
            return this.previewPath;
        }


        public String getVideoPath() {
            return this.videoPath;
        }

        public String getKeyframePath() {
            return this.keyframePath;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(previewPath);
            parcel.writeString(videoPath);
            parcel.writeString(keyframePath);
        }

        public static final Creator CREATOR = new Creator() {
            @Override
            public Video createFromParcel(Parcel in) {
                return new Video(in);
            }

            @Override
            public Video[] newArray(int i) {
                return new Video[i];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringList(images);
        parcel.writeInt(videos.size());
        for (Video video : videos) {
            parcel.writeParcelable(video, 0);
        }
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public MediaGallery createFromParcel(Parcel in) {
            return new MediaGallery(in);
        }

        @Override
        public MediaGallery[] newArray(int i) {
            return new MediaGallery[i];
        }
    };

    /**
     * Returns normally for a VIDEO that has a file reference, transcodes and a getSomo_http()
     * value, or for an IMAGE that has a file reference. Any other type, or any missing value,
     * throws IllegalArgumentException.
     */
    private void assertMedia(final HotspotActivityType type, final Feature feature) throws IllegalArgumentException {
        switch (type) {
            case VIDEO:
                if (feature.getTranscodes() != null && feature.getTranscodes().getSomo_http() != null && feature.getFileReference() != null) {
                    return;
                }
                break;
            case IMAGE:
                if (feature.getFileReference() != null) {
                    return;
                }
                break;
        }
        throw new IllegalArgumentException("media not supported");
    }
}
