package uk.co.evrirel.vision.ar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.evrirel.vision.contenttypes.Content;
import uk.co.evrirel.vision.ui.video.VideoPlayerHelper;

/**
 * One image target of the loaded datasets, with the augmentations drawn on it and the video
 * player of its video content, if any. Augmentations are added from the setup thread and read
 * on the GL and UI threads.
 */
public class ARTrackable
{
    private final String mTargetName;
    private final List<ARAugmentation> mAugmentations = new CopyOnWriteArrayList<ARAugmentation>();
    private volatile VideoPlayerHelper mVideoPlayerHelper;

    ARTrackable(String targetName)
    {
        mTargetName = targetName;
    }

    public String getTargetName()
    {
        return mTargetName;
    }

    public int getAugmentationCount()
    {
        return mAugmentations.size();
    }

    public ARAugmentation getAugmentation(int index)
    {
        return mAugmentations.get(index);
    }

    public ARAugmentation[] getAugmentations()
    {
        return mAugmentations.toArray(new ARAugmentation[0]);
    }

    public void addAugmentation(ARAugmentation augmentation)
    {
        mAugmentations.add(augmentation);
    }

    /**
     * Content.AUG_VIDEO when any augmentation is a video, as the callers look for the trackable
     * with the video; otherwise the type of the first augmentation, -1 while there is none.
     */
    public int getType()
    {
        for (ARAugmentation augmentation : mAugmentations)
        {
            if (augmentation.getType() == Content.AUG_VIDEO)
            {
                return Content.AUG_VIDEO;
            }
        }
        return mAugmentations.isEmpty() ? -1 : mAugmentations.get(0).getType();
    }

    public VideoPlayerHelper getVideoPlayerHelper()
    {
        return mVideoPlayerHelper;
    }

    public void setVideoPlayerHelper(VideoPlayerHelper videoPlayerHelper)
    {
        mVideoPlayerHelper = videoPlayerHelper;
    }
}
