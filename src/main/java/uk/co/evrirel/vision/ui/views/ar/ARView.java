package uk.co.evrirel.vision.ui.views.ar;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * OpenGL ES surface the AR renderer draws the camera image and the augmentations into.
 */
public class ARView extends GLSurfaceView {

    public ARView(Context context) {
        super(context);
    }

    /**
     * Must run before setRenderer. flags carries the QCAR GL flag (2 = OpenGL ES 2.0); a
     * translucent view gets an RGBA8888 surface, otherwise RGB565, each with the given depth and
     * stencil sizes.
     */
    public void init(int flags, boolean translucent, int depth, int stencil) {
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setEGLContextClientVersion((flags & 2) != 0 ? 2 : 1);
        if (translucent) {
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
    }
}
