package uk.co.evrirel.vision.ui.views;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import uk.co.evrirel.vision.util.LogUtils;

/**
 * Live back-camera image behind the screens opened over the AR view. The camera is opened with
 * the view, previews once the surface exists and is released by stop or when the surface goes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraPreview.class.getSimpleName();

    private Camera mCamera;

    public CameraPreview(Context context) {
        super(context);
        mCamera = Camera.open();
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // stop may already have released the camera.
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "Camera preview failed", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stop();
    }

    /**
     * Stops the preview and releases the camera; later calls do nothing.
     */
    public void stop() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
