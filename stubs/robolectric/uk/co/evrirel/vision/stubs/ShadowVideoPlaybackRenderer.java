/*
 * Stand-in for the native renderer (libVideoPlayback.so) behind the native methods of
 * VideoPlaybackRenderer: which targets the tracker follows in the current frame, as
 * ShadowVideoPlaybackActivity's camera sees them. Registered in robolectric.properties; natives
 * not shadowed here (drawing, video textures) return 0/false/null.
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

    @Implementation
    protected String getTargetName(int trackableIndex) {
        return ShadowVideoPlaybackActivity.seenTarget(trackableIndex);
    }
}
