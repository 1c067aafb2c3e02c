/*
 * Stand-in for the native renderer (libVideoPlayback.so) behind the native methods of
 * VideoPlaybackRenderer: which targets the tracker follows in the current frame, as
 * ShadowVideoPlaybackActivity's camera sees them, and a video texture for each trackable.
 * Registered in robolectric.properties; natives not shadowed here (drawing) return 0/false/null.
 */
package uk.co.evrirel.vision.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import uk.co.evrirel.vision.ar.video.VideoPlaybackRenderer;

@Implements(value = VideoPlaybackRenderer.class, isInAndroidSdk = false)
public class ShadowVideoPlaybackRenderer {

    @Implementation
    protected boolean isTracking(int trackableIndex) {
        return ShadowVideoPlaybackActivity.seenTarget(trackableIndex) != null;
    }

    /**
     * One texture per trackable, numbered from 1 (0 is no texture).
     */
    @Implementation
    protected int getVideoTextureID(int trackableIndex) {
        return trackableIndex + 1;
    }

    @Implementation
    protected String getTargetName(int trackableIndex) {
        return ShadowVideoPlaybackActivity.seenTarget(trackableIndex);
    }
}
