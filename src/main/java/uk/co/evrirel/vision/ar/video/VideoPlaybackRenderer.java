/*
 * Renders each camera frame through native AR code and drives one video player per trackable.
 * Trackables are addressed by their position in ARTrackableManager's array, the same index passed
 * to the native methods. The surface callbacks initialise and resize native rendering, bind
 * players to native textures and run loads queued by requestLoad. onDrawFrame pushes video state
 * to native code, renders, notifies the activity for tracked targets and posts a one-shot callback
 * set through clutch. The play, pause, toggle, reload and seek methods act on one trackable's
 * player.
 */
package uk.co.evrirel.vision.ar.video;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;

import com.qualcomm.QCAR.QCAR;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import uk.co.evrirel.vision.ar.ARAugmentation;
import uk.co.evrirel.vision.ar.ARTrackable;
import uk.co.evrirel.vision.ar.ARTrackableManager;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.VideoPlaybackActivity;
import uk.co.evrirel.vision.ui.video.VideoPlayerHelper;
import uk.co.evrirel.vision.ui.video.VideoPlayerHelper.MEDIA_STATE;
import uk.co.evrirel.vision.ui.video.VideoPlayerHelper.MEDIA_TYPE;

public class VideoPlaybackRenderer implements GLSurfaceView.Renderer
{
    public static final String TAG = VideoPlaybackRenderer.class.getSimpleName();

    private VideoPlaybackActivity				mActivity;

    /**
     * Read at the start of every onDrawFrame; while false, the frame does nothing.
     */
    public boolean										mIsActive					= false;

    /**
     * Defaults to true, so video updates and trackable callbacks run until clutch turns them off.
     */
    private boolean										mClutchState 				= true;

    /**
     * Together with the runnable below, a one-shot callback posted after a completed frame and
     * then cleared.
     */
    private Handler										mOnRenderCompleteHandler;

    private Runnable									mOnRenderCompleteRunnable;

    /**
     * Becomes true in onSurfaceCreated after initRendering, and gates setVideoDimensions in
     * onDrawFrame.
     */
    private boolean										mInitialized;
    
    /**
     * Target name from the last play(int, boolean) call with a player, used in the dropoff
     * analytics in pause; null until such a call.
     */
    private String 										videoName;

    public VideoPlaybackRenderer()
    {
    }

    /**
     * Sets whether per-frame video and tracking work runs, and arms a runnable to be posted once
     * after the next active frame. A null handler or runnable arms nothing.
     */
    public void clutch(Handler handler, Runnable runnable, boolean state)
    {
        mClutchState = state;
        mOnRenderCompleteHandler = handler;
        mOnRenderCompleteRunnable = runnable;
    }

    public void requestLoad(int target, String vUrl, int seekPosition, boolean playImmediately)
    {
        // target is a position in the trackable array and must be in range; a trackable without a
        // player is ignored.
        ARTrackable trackable = ARTrackableManager.getInstance().getTrackables()[target];
        VideoPlayerHelper videoPlayerHelper = trackable.getVideoPlayerHelper();
        if (null != videoPlayerHelper)
        {
            // Only records the request on the player. The load itself is issued by
            // setupVideoTexturesIfReady or onSurfaceChanged, whichever runs next, and that call
            // clears the flag.
            videoPlayerHelper.setUrl(vUrl);
            updateSeekPosition(videoPlayerHelper, seekPosition);
            videoPlayerHelper.setShouldPlayImmediately(playImmediately);
            videoPlayerHelper.setLoadRequested(true);
        }
    }

    /**
     * Logs and returns the augmentations at index i; an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public ARAugmentation[] getAugmentationsForTrackable(int i)
    {
        ARTrackable[] trackables = ARTrackableManager.getInstance().getTrackables();
        Log.d("QCAR", "AUGMENTATION for " + i + " count " + trackables[i].getAugmentations().length);
        return trackables[i].getAugmentations();
    }

    /**
     * Unboxes each element in order; a null element throws NullPointerException on unboxing.
     */
    private int[] toIntArray(ArrayList<Integer> targetTypes)
    {
        int[] ret = new int[targetTypes.size()];
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = targetTypes.get(i);
        }
        return ret;
    }

    // Called when the surface is created or recreated.
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        initRendering();
        mInitialized = true;
        QCAR.onSurfaceCreated(); 

        // Runs after initRendering and QCAR.onSurfaceCreated, so getVideoTextureID is called only
        // once native rendering has been set up for this surface.
        setupVideoTexturesIfReady();
    }

    public void setupVideoTexturesIfReady()
    {
        ARTrackable[] trackables = ARTrackableManager.getInstance().getTrackables();
        for (int i = 0; i < trackables.length; i++)
        {
            ARTrackable arTrackable = trackables[i];
            VideoPlayerHelper videoPlayerHelper = arTrackable.getVideoPlayerHelper();
            if (videoPlayerHelper != null)
            {
                // Players already marked FULLSCREEN are not retried, so one failed surface-texture
                // setup keeps a player off-texture on later calls.
                if (videoPlayerHelper.getCanRequestType() != MEDIA_TYPE.FULLSCREEN)
                {
                    // Binds the player to the native texture for the same index i. Failure limits
                    // it to full-screen playback; success allows both on-texture and full-screen.
                    if (!videoPlayerHelper.setupSurfaceTexture(getVideoTextureID(i)))
                    {
                        videoPlayerHelper.setCanRequestType(MEDIA_TYPE.FULLSCREEN);
                    } else
                    {
                        videoPlayerHelper.setCanRequestType(MEDIA_TYPE.ON_TEXTURE_FULLSCREEN);
                    }
                }

                // Runs a load queued by requestLoad with the URL, play flag and seek position
                // stored then; clearing the flag stops onSurfaceChanged from loading it again.
                if (videoPlayerHelper.getLoadRequested())
                {
                    videoPlayerHelper.load(videoPlayerHelper.getUrl(), videoPlayerHelper.getCanRequestType(), videoPlayerHelper.getShouldPlayImmediately(),
                            videoPlayerHelper.getSeekPosition());
                    videoPlayerHelper.setLoadRequested(false);
                }
            }
        }
    }

    public void play(int targetIndex, boolean fullScreen)
    {
        Log.d("VIDEO", "play target activity_popupt_video " + targetIndex + " seek position " + fullScreen + " full screen");
        ARTrackable arTrackable = ARTrackableManager.getInstance().getTrackables()[targetIndex];

        VideoPlayerHelper videoPlayerHelper = arTrackable.getVideoPlayerHelper();
        if (null != videoPlayerHelper)
        {
        	// Only this index-based overload records the name; calling play with a helper directly
        	// leaves it unchanged.
        	videoName = arTrackable.getTargetName();
            play(videoPlayerHelper, fullScreen);
        }

    }

    public void play(VideoPlayerHelper videoPlayerHelper, boolean fullScreen)
    {
        int seekPosition = videoPlayerHelper.getSeekPosition();
        // Loads instead of playing when the player is not ready or cannot play on texture, passing
        // playImmediately as true and the stored seek position.
        if (videoPlayerHelper.getStatus() == MEDIA_STATE.NOT_READY || (!videoPlayerHelper.isPlayableOnTexture()))
        {
            Log.d("VIDEO", "not ready - loading");
            videoPlayerHelper.load(videoPlayerHelper.getUrl(), videoPlayerHelper.getCanRequestType(), true, seekPosition);
        } else
        {
            Log.d("VIDEO", " ready - playing");
            videoPlayerHelper.play(fullScreen, seekPosition);
        }
    }

    public void reload(int targetIndex, int seekPosition, boolean playImmediately)
    {
        Log.d("VIDEO", "reload target ideo " + targetIndex + " seek position " + seekPosition);
        ARTrackable arTrackable = ARTrackableManager.getInstance().getTrackables()[targetIndex];

        VideoPlayerHelper videoPlayerHelper = arTrackable.getVideoPlayerHelper();

        reload(videoPlayerHelper, seekPosition, playImmediately);
    }

    /**
     * Reloads from the player's current URL and request type whatever state it is in, without
     * checking for null.
     */
    public void reload(VideoPlayerHelper videoPlayerHelper, int seekPosition, boolean playImmediately)
    {
        videoPlayerHelper.load(videoPlayerHelper.getUrl(), videoPlayerHelper.getCanRequestType(), playImmediately, seekPosition);
    }

    public void pause(int targetIndex)
    {

        ARTrackable arTrackable = ARTrackableManager.getInstance().getTrackables()[targetIndex];

        VideoPlayerHelper videoPlayerHelper = arTrackable.getVideoPlayerHelper();
        Log.d("VIDEO", "state " + videoPlayerHelper.getStatus());
        Log.d("VIDEO", "pause target activity_popupt_video " + targetIndex + " is playing  " + (videoPlayerHelper.getStatus() == MEDIA_STATE.PLAYING));
        pause(videoPlayerHelper);
    }

    public void pause(VideoPlayerHelper videoPlayerHelper)
    {
        // A playing video is paused and its current position is saved as the seek position, so the
        // next play or load starts from there.
        if (videoPlayerHelper.getStatus() == MEDIA_STATE.PLAYING)
        {
            videoPlayerHelper.setSeekPosition(videoPlayerHelper.getCurrentPosition());
            videoPlayerHelper.pause();
        } else
        {
            // Any state other than PLAYING stops the player and reports a dropoff under videoName,
            // which is null if play(int, boolean) was never called.
            videoPlayerHelper.stop();
            
            AnalyticsHelper.trackVideoDropoff(videoName, videoPlayerHelper.getUrl(), videoPlayerHelper.getLength(), videoPlayerHelper.getCurrentPosition() * 1000);
        }
    }


    public void toggle(int targetIndex, boolean fullScreen)
    {
        ARTrackable arTrackable = ARTrackableManager.getInstance().getTrackables()[targetIndex];
        VideoPlayerHelper videoPlayerHelper = arTrackable.getVideoPlayerHelper();
        toggle(videoPlayerHelper, fullScreen);
    }

    public void toggle(VideoPlayerHelper videoPlayerHelper, boolean fullScreen)
    {
        // Only PLAYING counts as playing; every other status goes through play.
        if (videoPlayerHelper.getStatus() == MEDIA_STATE.PLAYING)
        {
            pause(videoPlayerHelper);
        } else
        {
            play(videoPlayerHelper, fullScreen);
        }
    }

    public void updateSeekPosition(int targetIndex, int seekPosition)
    {
        ARTrackable arTrackable = ARTrackableManager.getInstance().getTrackables()[targetIndex];

        VideoPlayerHelper videoPlayerHelper = arTrackable.getVideoPlayerHelper();
        updateSeekPosition(videoPlayerHelper, seekPosition);
    }

    public void updateSeekPosition(VideoPlayerHelper videoPlayerHelper, int seekPosition)
    {
        // Only stores the value; it takes effect at the next load or play that reads
        // getSeekPosition.
        videoPlayerHelper.setSeekPosition(seekPosition);
    }

    // Called when the surface changed size.
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        Log.d("VideoplaybackRender", "================================= onSurfaceChanged=======================");
        updateRendering(width, height);
        QCAR.onSurfaceChanged(width, height);
        Log.d("VideoPlayBackRender", "onSurfaceChanged==========ExiT=============");

        // Load any videos whose load was requested before the surface was ready
        for (int i = 0; i < ARTrackableManager.getInstance().getTrackables().length; i++)
        {
            VideoPlayerHelper videoPlayerHelper = ARTrackableManager.getInstance().getTrackables()[i].getVideoPlayerHelper();
            if (null != videoPlayerHelper)
            { 
                if (videoPlayerHelper.getLoadRequested())
                {
                    videoPlayerHelper.load(videoPlayerHelper.getUrl(), videoPlayerHelper.getCanRequestType(), videoPlayerHelper.getShouldPlayImmediately(),
                            videoPlayerHelper.getSeekPosition());
                    // Cleared so a queued request is loaded once, even though both surface
                    // callbacks check it.
                    videoPlayerHelper.setLoadRequested(false);
                }
            }
        } 
    }

    public void setActivity(VideoPlaybackActivity videoPlaybackActivity)
    {
        mActivity = videoPlaybackActivity;
    }

    // Called to draw the current frame.
    @Override
    public void onDrawFrame(GL10 gl)
    {
        // While inactive, nothing is drawn and the clutch callback stays pending until the first
        // active frame.
        if (!mIsActive)
        {
            return;
        }

        if (null != mActivity)
        {
            // The activity sees the frame before video state is pushed and before renderFrame.
            mActivity.processFrame();
        }

        ARTrackableManager instance = ARTrackableManager.getInstance();
        ARTrackable[] trackables = instance.getTrackables();

        // With the clutch off, no video data or status reaches native code and no trackable
        // callbacks run, but renderFrame still draws.
        if (mClutchState)
        {
            for (int i = 0; i < trackables.length; i++)
            {

                VideoPlayerHelper videoPlayerHelper = trackables[i].getVideoPlayerHelper();

                if (videoPlayerHelper != null)
                { 
                    if (videoPlayerHelper.isPlayableOnTexture())
                    {
                        if (videoPlayerHelper.getStatus() == MEDIA_STATE.PLAYING)
                        { 
                            // New video data is pulled only while the player is playing.
                            videoPlayerHelper.updateVideoData(); 
                        }

                        videoPlayerHelper.getSurfaceTextureTransformMatrix();
                        // Dimensions are sent only after onSurfaceCreated has set up native
                        // rendering.
                        if (mInitialized)
                        {
                            setVideoDimensions(i, videoPlayerHelper.getVideoWidth(), videoPlayerHelper.getVideoHeight(),
                                    videoPlayerHelper.getTextureMatrix());
                        }
                    }

                    // Status goes to native code as the enum's numeric code for every player,
                    // including ones that cannot play on texture.
                    setCurrentStatus(i, videoPlayerHelper.getStatus().getNumericType());
                }
            }
        }

        renderFrame();

        if (mClutchState)
        {
            for (int i = 0; i < trackables.length; i++)
            {
                // For each index native code reports as tracked, every trackable with the same
                // target name goes to the activity. Duplicate names therefore give one call per
                // match, after renderFrame.
                boolean isActive = isTracking(i);
                if (isActive)
                {
                    for (ARTrackable trackable : trackables)
                    {
                        if (trackable.getTargetName().equals(getTargetName(i)) && null != mActivity)
                        {
                            mActivity.processForTrackable(trackable);
                        }
                    }
                }
            }
        }

        // Posted at most once: both fields are cleared after posting, so the runnable runs on the
        // handler's thread after the first active frame following clutch.
        if (mOnRenderCompleteRunnable != null && mOnRenderCompleteHandler != null)
        {
            mOnRenderCompleteHandler.post(mOnRenderCompleteRunnable);
            mOnRenderCompleteHandler = null;
            mOnRenderCompleteRunnable = null;
        }
    }

    private native float[] getTextureToScreenPos(int texture, float x, float y);

    public native void initRendering();

    public native void renderFrame();

    /**
     * Returns the native texture ID for a trackable index; setupVideoTexturesIfReady binds that
     * player's surface texture to it.
     */
    public native int getVideoTextureID(int trackableIndex);

    public native void setVideoDimensions(int trackableIndex, float width, float height, float[] textureCoordMatrix);

    private native void setCurrentStatus(int trackableIndex, int showing);

    public native boolean isTracking(int trackableIndex);

    public native void updateRendering(int width, int height);

    public native String getTargetName(int trackableIndex);

}
