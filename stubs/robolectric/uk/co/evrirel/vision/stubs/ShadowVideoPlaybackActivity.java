/*
 * Stand-in for the native AR library (libVideoPlayback.so over the Vuforia tracker and camera)
 * behind the native methods of VideoPlaybackActivity: tracker start, dataset loading, the
 * trackables, the camera, taps on targets and the screen/target mapping. Registered in
 * robolectric.properties; natives not shadowed here return 0/false/null.
 *
 * The camera sees the targets named in the system property vision.camera (comma-separated, read
 * on every call). A seen target fills the screen: target coordinates run from (0, 0) at its
 * top-left corner to its dataset size (ImageTarget size="W H") at the bottom-right, y downwards,
 * the space ARAugmentation.getBounds and getByCoords use.
 */
package uk.co.evrirel.vision.stubs;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import uk.co.evrirel.vision.ar.ARTrackable;
import uk.co.evrirel.vision.ar.texture.Texture;
import uk.co.evrirel.vision.ar.video.VideoPlaybackRenderer;
import uk.co.evrirel.vision.ui.VideoPlaybackActivity;

@Implements(value = VideoPlaybackActivity.class, isInAndroidSdk = false)
public class ShadowVideoPlaybackActivity extends ShadowActivity {

    // Target name to {width, height} of the datasets loaded last.
    private static volatile Map<String, float[]> sTargets = new HashMap<String, float[]>();
    // The trackables given to initTrackables; index i is the tracker's target i.
    private static volatile ARTrackable[] sTrackables = new ARTrackable[0];

    @RealObject
    private VideoPlaybackActivity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mFrame;
    private int mScreenWidth;
    private int mScreenHeight;

    /** A new app process has loaded no targets. */
    @Resetter
    public static void reset() {
        sTargets = new HashMap<String, float[]>();
        sTrackables = new ARTrackable[0];
    }

    /**
     * Name of trackable i when its target is loaded and the camera sees it, else null.
     */
    static String seenTarget(int i) {
        ARTrackable[] trackables = sTrackables;
        if (i < 0 || i >= trackables.length || !sTargets.containsKey(trackables[i].getTargetName())) {
            return null;
        }
        for (String name : System.getProperty("vision.camera", "").split(",")) {
            if (name.trim().equals(trackables[i].getTargetName())) {
                return trackables[i].getTargetName();
            }
        }
        return null;
    }

    @Implementation
    protected int initTracker() {
        return 1;
    }

    /**
     * Replaces the loaded targets with those of the given datasets; -1 when none can be read.
     */
    @Implementation
    protected int loadTrackerData(String[] paths, int trackerType) {
        Map<String, float[]> targets = new HashMap<String, float[]>();
        boolean read = false;
        for (String path : paths) {
            try {
                NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
                        .getElementsByTagName("ImageTarget");
                for (int i = 0; i < list.getLength(); i++) {
                    Element target = (Element) list.item(i);
                    String[] size = target.getAttribute("size").trim().split("\\s+");
                    targets.put(target.getAttribute("name"), new float[] {Float.parseFloat(size[0]), Float.parseFloat(size[1])});
                }
                read = true;
            } catch (Exception e) {
                // An unreadable dataset is skipped.
            }
        }
        // No dataset given loads nothing and succeeds; datasets given of which none can be read fail.
        if (!read && paths.length > 0) {
            return -1;
        }
        sTargets = targets;
        return 1;
    }

    @Implementation
    protected void initTrackables(ARTrackable[] trackables, Texture[] primaryTextureArray, Texture[] buttonTextureArray) {
        sTrackables = trackables;
    }

    @Implementation
    protected boolean isTapOnScreenInsideTarget(int target, float x, float y) {
        return seenTarget(target) != null;
    }

    @Implementation
    protected void storeScreenDimensionsNative(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    @Implementation
    protected float[] getScreenToTexturePos(int target, float x, float y) {
        float[] size = targetSize(target);
        return new float[] {x * size[0] / mScreenWidth, y * size[1] / mScreenHeight};
    }

    @Implementation
    protected float[] getTextureToScreenPos(int target, float x, float y) {
        float[] size = targetSize(target);
        return new float[] {x * mScreenWidth / size[0], y * mScreenHeight / size[1]};
    }

    // A target not loaded maps one to one onto the screen.
    private float[] targetSize(int target) {
        ARTrackable[] trackables = sTrackables;
        float[] size = target >= 0 && target < trackables.length ? sTargets.get(trackables[target].getTargetName()) : null;
        return size != null ? size : new float[] {mScreenWidth, mScreenHeight};
    }

    /**
     * Drives the renderer as the GL thread would: surface created and sized once, then a frame
     * about every 33 ms on the main looper until stopCamera.
     */
    @Implementation
    protected void startCamera() {
        final VideoPlaybackRenderer renderer = ReflectionHelpers.getField(mActivity, "mRenderer");
        mFrame = new Runnable() {
            private boolean mSurfaceReady;

            @Override
            public void run() {
                if (!mSurfaceReady) {
                    mSurfaceReady = true;
                    renderer.onSurfaceCreated(null, null);
                    renderer.onSurfaceChanged(null, mScreenWidth, mScreenHeight);
                }
                renderer.onDrawFrame(null);
                if (mFrame == this) {
                    mHandler.postDelayed(this, 33);
                }
            }
        };
        mHandler.post(mFrame);
    }

    @Implementation
    protected void stopCamera() {
        mHandler.removeCallbacks(mFrame);
        mFrame = null;
    }
}
