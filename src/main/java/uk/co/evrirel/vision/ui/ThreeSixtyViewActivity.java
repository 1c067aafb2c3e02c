package uk.co.evrirel.vision.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import uk.co.evrirel.vision.ui.views.AccelerometerImageView;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;

/**
 * Shows the 360 image named by EXTRA_IMAGE as an endless panorama, turned by the device's rotation
 * (rotation-vector sensor) and by dragging.
 */
public class ThreeSixtyViewActivity extends BaseActivity implements SensorEventListener {

    public static final String EXTRA_IMAGE = "uk.co.evrirel.vision.ThreeSixtyViewActivity.EXTRA_IMAGE";

    private AccelerometerImageView mImageView;
    private SensorManager mSensorManager;
    private Sensor mRotationSensor;
    private GestureDetector mGestureDetector;

    private final float[] mRotationMatrix = new float[9];
    private final float[] mRemappedMatrix = new float[9];
    private final float[] mOrientation = new float[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageView = new AccelerometerImageView(this);
        setContentView(mImageView);
        ImageLoader.setImage(mImageView, getIntent().getStringExtra(EXTRA_IMAGE));

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the new one, so the image follows the finger.
                mImageView.update(distanceX);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * The axes are remapped for a device held upright, so the azimuth is the direction the camera
     * faces. Turning right raises it, and the view moves the image right for a rising angle, so
     * it is negated to bring in what lies to the right.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
        SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, mRemappedMatrix);
        SensorManager.getOrientation(mRemappedMatrix, mOrientation);
        mImageView.update((float) -Math.toDegrees(mOrientation[0]), (float) Math.toDegrees(mOrientation[1]));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
