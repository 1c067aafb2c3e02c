package uk.co.evrirel.vision.ui;

import static uk.co.evrirel.vision.util.LogUtils.LOGD;
import static uk.co.evrirel.vision.util.LogUtils.LOGE;
import static uk.co.evrirel.vision.util.LogUtils.QCARLogD;
import static uk.co.evrirel.vision.util.LogUtils.QCARLogE;
import static uk.co.evrirel.vision.util.LogUtils.QCARLogI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.qualcomm.QCAR.QCAR;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.ar.ARAugmentation;
import uk.co.evrirel.vision.ar.ARTrackable;
import uk.co.evrirel.vision.ar.ARTrackableManager;
import uk.co.evrirel.vision.ar.texture.Texture;
import uk.co.evrirel.vision.ar.video.VideoPlaybackRenderer;
import uk.co.evrirel.vision.contenttypes.Content;
import uk.co.evrirel.vision.contenttypes.ContentVideo;
import uk.co.evrirel.vision.model.brochure.TriggerSet;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.video.FullscreenPlaybackActivity;
import uk.co.evrirel.vision.ui.video.VideoPlayerHelper;
import uk.co.evrirel.vision.ui.views.ar.ARView;
import uk.co.evrirel.vision.util.LogUtils;

/**
 * Base activity that drives the QCAR start-up lifecycle, owns the GL view and renderer, and maps
 * taps and pinch-zooms onto tracked targets. Subclasses supply the content and the reactions.
 */
public abstract class VideoPlaybackActivity extends FragmentActivity implements
        MediaPlayer.OnCompletionListener, View.OnTouchListener {
	private static final float MAX_NUM_INIT_STEPS = 8.0f;
	// Focus mode constants:
	private static final int FOCUS_MODE_NORMAL = 0;
	private static final int FOCUS_MODE_CONTINUOUS_AUTO = 1;

	// Application status constants:
	private static final int APPSTATUS_UNINITED = -1;
	private static final int APPSTATUS_INIT_APP = 0;
	private static final int APPSTATUS_INIT_QCAR = 1;
	private static final int APPSTATUS_INIT_TRACKER = 2;
	private static final int APPSTATUS_LOAD_TRACKER = 4;
	private static final int APPSTATUS_INITED = 5;
	private static final int APPSTATUS_CAMERA_STOPPED = 6;
	private static final int APPSTATUS_CAMERA_RUNNING = 7;

	// Name of the native dynamic libraries to load:
	private static final String NATIVE_LIB_QCAR = "Vuforia";
	private static final String NATIVE_LIB_SAMPLE = "VideoPlayback";

	// Vuforia licence key:
	private static final String VUFORIA_LICENCE_KEY = "YOUR_VUFORIA_LICENCE_KEY";

	private boolean trackerActive = false;
	// QCAR initialization flags:
	private int mQCARFlags = 0;

	// The current application status:
	private int mAppStatus = APPSTATUS_UNINITED;

	// Lock object for synchronizing shutdown:
	private Object mShutdownLock = new Object();

	// Qualcomm specific for autofocus
	private Object mFocusMode;

	// An async task to initialize QCAR asynchronously:
	private InitQCARTask mInitQCARTask;

	// An async task to load the tracker data asynchronously:
	private LoadTrackerTask mLoadTrackerTask;
	// An async task to set up the augmentations asynchronously:
	private SetupARTask mSetupARTask;
	
	// An async task to stop and restart camera, trackers, AR
	private StopARTask mStopARTask;

	// Our renderer:
	protected VideoPlaybackRenderer mRenderer;

	// The proxy layout for our GL view:
	private FrameLayout mGlFrame;

	// The glview:
	private ARView mGlView;

	private boolean mAugmentationsReady;

	private Texture[] mButtonTextures;

	private ScaleGestureDetector mScaleGestureDetector;

	public boolean mDestroyed;
	private GestureDetector mGestureDetector = null;

	// CallBack for onScaleChanged Gestures Events
	// The Fn of Zoom Gesture Checks the Active Triggers on the Screen
	// And initiates the Augmentation code on each one of them.
	ScaleGestureDetector.OnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {

		float mInitialScale;
		float mX = 0;
		float mY = 0;
		List<Integer> mTouchedOnScaleBegin = new ArrayList<Integer>();

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The zoom decision is taken only in onScaleEnd, using the span saved at begin, so
			// intermediate steps need no handling.
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			
				// Cleared before the empty check, so a gesture that starts with no targets leaves
				// no stale indices from an earlier one.
				mTouchedOnScaleBegin.clear();

				ARTrackableManager trackableManager = ARTrackableManager
						.getInstance();
				ARTrackable[] trackables = trackableManager.getTrackables();

				int numTarget = trackables.length;

				if (numTarget == 0) {
					// Returning false makes ScaleGestureDetector ignore the rest of this gesture,
					// so onScaleEnd is not called for it.
					return false;
				}

				mX = detector.getFocusX();
				mY = detector.getFocusY();
				mInitialScale = detector.getCurrentSpan();
				for (int i = 0; i < numTarget; i++) {
					if (isTapOnScreenInsideTarget(i, mX, mY)) {
						mTouchedOnScaleBegin.add(i);
					}
				}
				return true;
			}
		

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

			// The ratio compares the finger span at the end with the span saved at the start. With
			// ZOOM_SCALE at 2, spreading from 150 px to 301 px gives about 2.01 and counts as a
			// zoom, while 150 px to 300 px gives exactly 2.0 and does not.
			if (detector.getCurrentSpan() / mInitialScale > ZOOM_SCALE) {

				ARTrackableManager trackableManager = ARTrackableManager
						.getInstance();
				ARTrackable[] trackables = trackableManager.getTrackables();

				int numTarget = trackables.length;

				if (numTarget == 0) {
					return;
				}

				// Only targets under the focus point at scale begin are considered. That starting
				// point, not the final one, is also used to hit-test hotspots.
				for (int i : mTouchedOnScaleBegin) {
					// The indices were stored at scale begin, so the trackable array may have
					// shrunk since then. Indices past its end are skipped.
					if (i < numTarget) {
						if (trackables[i].getAugmentationCount() == 1) {
							singleTargetAugmentationZoomed(trackables[i]
									.getTargetName());
						} else {
							float[] relativeCoords = getScreenToTexturePos(i,
									mX, mY);
							LogUtils.LOGD(
									"THIS IS HOTSPOT",
									"HOTSPOT COUNT"
											+ trackables[i]
													.getAugmentationCount());
							for (int idx = 0; idx < trackables[i]
									.getAugmentationCount(); idx++) {

								if (trackables[i].getAugmentation(idx)
										.getByCoords(relativeCoords[0],
												relativeCoords[1])) {

									multipleTargetAugmentationZoomed(trackables[i]
											.getAugmentation(idx));
								}
							}
						}
					}
				}

			}
		}

	};
	protected static final float ZOOM_SCALE = 2.0f;

	GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			ARTrackableManager trackableManager = ARTrackableManager
					.getInstance();
			ARTrackable[] trackables = trackableManager.getTrackables();

			if (trackables == null || trackables.length == 0) {

				return false;
			}
			int numTarget = trackables.length;

			float x = e.getX();
			float y = e.getY();

			// Reading index 0 is possible only because the empty case has already returned.
			LogUtils.LOGD("Trackables", "Trackable Length=" + numTarget
					+ "Aug Length=" + trackables[0].getAugmentationCount());

			for (int i = 0; i < numTarget; i++) {
				if (isTapOnScreenInsideTarget(i, x, y)) {
					// A target with a single augmentation is reported by name as a whole.
					// Otherwise the tap is converted to texture coordinates and tested against
					// every augmentation, and each one that matches is reported.
					if (trackables[i].getAugmentationCount() == 1) {

						LogUtils.LOGD(
								"Trackables",
								"Native Name Target: "
										+ getNativeTargetName(i) + " "
										+ "Array Name:  "
										+ trackables[i].getTargetName());

						singleTargetAugmentationTouched(trackables[i]
								.getTargetName());
					} else {
						float[] relativeCoords = getScreenToTexturePos(i, x, y);

						LogUtils.LOGD("THIS IS HOTSPOT", "HOTSPOT COUNT"
								+ trackables[i].getAugmentationCount());
						for (int idx = 0; idx < trackables[i]
								.getAugmentationCount(); idx++) {

							if (trackables[i].getAugmentation(idx).getByCoords(
									relativeCoords[0], relativeCoords[1])) {
								multipleTargetAugmentationTouched(
										trackables[i].getTargetName(),
										trackables[i].getAugmentation(idx));
							}

						}
					}
				}
			}

			return true;
		}

	};
	private Activity mCurrentActivity = null;
	private boolean mReturningFromFullScreen = false;
	public static final int VIDEO_COMPLETED = 0x5ea00000;

	// Load the native libraries:
	static {
		// Runs when the class loads, before any native method can be called. Failures are only
		// logged, so a missing library surfaces later as UnsatisfiedLinkError on the first native
		// call.
		loadLibraries();
	}

	private static void loadLibraries() {
		loadLibrary(NATIVE_LIB_QCAR);
		loadLibrary(NATIVE_LIB_SAMPLE);
	}

	/**
	 * Returns false instead of throwing when the library cannot be found or may not be loaded.
	 */
	public static boolean loadLibrary(String nLibName) {
		try {
			System.loadLibrary(nLibName);
			QCARLogI("Native library lib" + nLibName + ".so loaded");
			return true;
		} catch (UnsatisfiedLinkError ulex) {
			QCARLogE("The library lib" + nLibName + ".so could not be loaded");
		} catch (SecurityException sex) {
			QCARLogE("The library lib" + nLibName + ".so was not allowed to be loaded",
					sex);
		}

		return false;
	}

	private void storeScreenDimensions() {
		// Query display dimensions:
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		// These are pixel dimensions in the current orientation, so the values are refreshed on
		// every configuration change.
		storeScreenDimensionsNative(screenWidth, screenHeight);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		QCARLogD("VideoPlayback::onCreate");
		super.onCreate(savedInstanceState);

		// QCAR-specific flags:
		mQCARFlags = getInitializationFlags();
		
		ARTrackableManager.getInstance().onCreate();

		GestureDetector.SimpleOnGestureListener mSimpleListener = new GestureDetector.SimpleOnGestureListener();
		mGestureDetector = new GestureDetector(this, mSimpleListener);

		mScaleGestureDetector = new ScaleGestureDetector(this,
				scaleGestureListener);

		mCurrentActivity = this;
		// With a double-tap listener set, single taps arrive through onSingleTapConfirmed, only
		// after the double-tap timeout. A double tap therefore does not also count as two taps.
		mGestureDetector.setOnDoubleTapListener(doubleTapListener);

	}

	private int getInitializationFlags() {
		// OpenGL ES 2.0 rendering
		return 2;
	}

	// Called when the activity will start interacting with the user.
	@Override
	protected void onResume() {
		super.onResume();

		// QCAR-specific resume operation
		QCAR.onResume();

		// The camera is restarted only if onPause stopped it, not while initialization is still
		// under way.
		if (mAppStatus == APPSTATUS_CAMERA_STOPPED) {
			updateApplicationStatus(APPSTATUS_CAMERA_RUNNING);
		}

		// We may start the camera only if the QCAR SDK has already been
		// initialized
		if (mGlView != null) {
			LOGD("VideoPlayback ON_RESUME", "mGlView OK");
			mGlView.setVisibility(View.VISIBLE);
			// Without a preserved EGL context, GL resources are lost on pause, so the
			// augmentations are handed over again. This does nothing until mAugmentationsReady is
			// set.
			if (!mGlView.getPreserveEGLContextOnPause()) {
				initAugmentations();
			}
			mGlView.onResume();
		} else {
			LOGD("VideoPlayback ON_RESUME", "mGlView is NULL Now...");
		}

		// Playback of video for textures(on OpenGL) does not make sense in
		// onResume necessarily.
		if (mRenderer != null) {
			ARTrackableManager instance = ARTrackableManager.getInstance();
			// Tell the video to begin requesting its content from the various
			// objects
			// as soon as possible
			for (int i = 0; i < instance.getTrackables().length; i++) {
				ARTrackable trackable = instance.getTrackables()[i];
				List<Content> possiblyHaveVideosInThem = getContentFromTrackable(trackable);
				if (possiblyHaveVideosInThem != null) {
					for (Content possiblyHasAVideoInIt : possiblyHaveVideosInThem) {
						// Only VIDEO trackables with a player are loaded; one still without gets
						// its player, load requested, from initAugmentations. The array index i is
						// the target index the renderer uses, so it must follow the trackable order.
						if (possiblyHasAVideoInIt instanceof ContentVideo
								&& trackable.getType() == VIDEO && trackable.getVideoPlayerHelper() != null) {
							ContentVideo actuallyHasAVideoInIt = (ContentVideo) possiblyHasAVideoInIt;
							VideoPlayerHelper videoPlayerHelper = trackable
									.getVideoPlayerHelper();
							// onActivityResult runs before onResume, so the flag set there is
							// visible here. Only after a return from full screen is the saved
							// play-immediately state honoured; otherwise the video reloads paused
							// at its saved position.
							if (!mReturningFromFullScreen) {
								mRenderer.requestLoad(
										i,
										actuallyHasAVideoInIt.getVidUrl(),
										videoPlayerHelper.getSeekPosition(),
										false);
							} else {
								mRenderer
										.requestLoad(
												i,
												actuallyHasAVideoInIt
														.getVidUrl(),
												videoPlayerHelper
														.getSeekPosition(),
												videoPlayerHelper
														.getShouldPlayImmediately());

							}

						}
					}
				}
			}

			// Reset so that a later ordinary resume loads videos paused again.
			mReturningFromFullScreen = false;

		}

	}

	public void playInlineVideo(String targetName, boolean expand) {
		LOGD("VIDEO", "playing inline video " + targetName
				+ " expand " + expand);
		ARTrackableManager trackableManager = ARTrackableManager.getInstance();
		ARTrackable[] trackables = trackableManager.getTrackables();

		// Every trackable whose name matches is handled. The toast is placed at the screen
		// position of the top-left corner of augmentation 0's bounds.
		for (int i = 0; i < trackables.length; i++) {
			if (trackables[i].getTargetName().equals(targetName)) {

				ARTrackable trackable = trackableManager
						.getTrackable(targetName);
				mRenderer.play(trackable.getVideoPlayerHelper(), expand);
				Rect rect = trackable.getAugmentation(0).getBounds();
				float[] position = getTextureToScreenPos(i, rect.left, rect.top);

				// The hint toast is shown only for inline playback.
				if (!expand) {
					showTapVideoToast(position[0], position[1]);
				}
			}
		}
	}

	public void toggleInlineVideo(String targetName, boolean expand) {
		LOGD("VIDEO", "toggle inline video " + targetName);
		ARTrackableManager trackableManager = ARTrackableManager.getInstance();
		mRenderer.toggle(trackableManager.getTrackable(targetName)
				.getVideoPlayerHelper(), expand);
	}

	public void pauseInlineVideoIfPlaying(String targetName) {
		if (!TextUtils.isEmpty(targetName)) {
			LOGD("VIDEO", "pause inline video if playing" + targetName);
			ARTrackableManager trackableManager = ARTrackableManager
					.getInstance();

			if (trackableManager.isTrackableExist(targetName)) {
				ARTrackable trackable = trackableManager
						.getTrackable(targetName);

				if (trackable != null) {
					VideoPlayerHelper videoPlayerHelper = trackable
							.getVideoPlayerHelper();
					if (videoPlayerHelper != null
							&& videoPlayerHelper.isPlaying()) {
						mRenderer.pause(videoPlayerHelper);
					}
				}
			}
		}
	}

	public void pauseInlineVideo(String targetName) {
		if (targetName != null) {
			LOGD("VIDEO", "pause inline video " + targetName);
			ARTrackableManager trackableManager = ARTrackableManager
					.getInstance();
			mRenderer.pause(trackableManager.getTrackable(targetName)
					.getVideoPlayerHelper());
		}
	}

	/**
	 * Checks for a null array as well as the range. An index is valid from 0 up to length minus
	 * one.
	 */
	public boolean isTrackableIndexValid(int targetIndex) {
		return targetIndex >= 0
				&& ARTrackableManager.getInstance().getTrackables() != null
				&& targetIndex < ARTrackableManager.getInstance()
						.getTrackables().length;
	}

	public void updateSeekPosition(int targetIndex, int seekPosition) {
		if (isTrackableIndexValid(targetIndex)) {
			ARTrackableManager trackableManager = ARTrackableManager
					.getInstance();
			updateSeekPosition(trackableManager.getTrackables()[targetIndex]
					.getVideoPlayerHelper(), seekPosition);
		}
	}

	public void updateSeekPosition(VideoPlayerHelper videoPlayerHelper,
			int seekPosition) {
		mRenderer.updateSeekPosition(videoPlayerHelper, seekPosition);
	}

	public void resumeInlineFromExpanded(int targetIndex, int seekPosition,
			boolean shouldStartPlayingImmediately) {
		if (isTrackableIndexValid(targetIndex)) {
			ARTrackableManager trackableManager = ARTrackableManager
					.getInstance();
			resumeInlineFromExpanded(trackableManager.getTrackables()[targetIndex]
					.getVideoPlayerHelper(), seekPosition,
					shouldStartPlayingImmediately);
		}
	}

	public void resumeInlineFromExpanded(VideoPlayerHelper videoPlayerHelper,
			int seekPosition, boolean shouldStartPlayingImmediately) {
		mRenderer.reload(videoPlayerHelper, seekPosition,
				shouldStartPlayingImmediately);
	}

	private void showTapVideoToast(float x, float y) {

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_video_fullscreen,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		Toast toast = new Toast(this);
		toast.setGravity(Gravity.TOP | Gravity.LEFT, (int) x, (int) y);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	// Called when configuration changes have occurred
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		QCARLogD("VideoPlayback::onConfigurationChanged entry");

		super.onConfigurationChanged(newConfig);

		storeScreenDimensions();

		// A projection matrix is only valid once QCAR is initialized and the camera is running.
		if (QCAR.isInitialized() && (mAppStatus == APPSTATUS_CAMERA_RUNNING)) {
			// Set projection matrix if there is already a valid one:
			setProjectionMatrix();
		}

		QCARLogD("VideoPlayback::onConfigurationChanged exit");

	}

	// Called when the system is about to start resuming a previous activity.
	@Override
	protected void onPause() {
		QCARLogD("VideoPlayback::onPause");
		super.onPause();

		if (mGlView != null) {
			QCARLogD("VideoPlayback::onPause ==> mGLView is OK");
			mGlView.setVisibility(View.INVISIBLE);
			mGlView.onPause();
		} else {
			QCARLogD("VideoPlayback::onPause ==> mGLView is NULL");
		}

		if (mAppStatus == APPSTATUS_CAMERA_RUNNING) {
			updateApplicationStatus(APPSTATUS_CAMERA_STOPPED);
		}

		// QCAR-specific pause operation
		QCAR.onPause();

		// Pause all media players
		ARTrackable[] trackables = ARTrackableManager.getInstance()
				.getTrackables();
		for (int i = 0; i < trackables.length; i++) {
			VideoPlayerHelper videoPlayerHelper = trackables[i]
					.getVideoPlayerHelper();
			if (videoPlayerHelper != null) {
				// Position and playing state are saved only for players that play on a texture.
				// Other players are unloaded with whatever seek position they already held.
				if (videoPlayerHelper.isPlayableOnTexture()) {
					videoPlayerHelper.setSeekPosition(videoPlayerHelper.getCurrentPosition());
					videoPlayerHelper.setShouldPlayImmediately(videoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING);
				}
				videoPlayerHelper.unload();
			}
		}
		
		// Cleared here. A full-screen return is flagged again by onActivityResult, which runs
		// after this and before onResume.
		mReturningFromFullScreen = false;

	}

	// Called when the activity is being destroyed.
	@Override
	protected void onDestroy() {
		QCARLogD("VideoPlayback::onDestroy");
		super.onDestroy();
		ARTrackableManager.onDestroy();
		// Set after super.onDestroy(). LoadTextureTask reads this flag from a background thread.
		mDestroyed = Boolean.TRUE;

		stop();

		System.gc();
	}

	// Stop AR
	public void stop() {
		QCARLogD("VideoPlayback::STOP ENTRY" );
		// Cancel potentially running tasks
		if (mInitQCARTask != null
				&& mInitQCARTask.getStatus() != InitQCARTask.Status.FINISHED) {
			mInitQCARTask.cancel(true);
			mInitQCARTask = null;
		}

		if (mLoadTrackerTask != null
				&& mLoadTrackerTask.getStatus() != LoadTrackerTask.Status.FINISHED) {
			mLoadTrackerTask.cancel(true);
			mLoadTrackerTask = null;
		}
		
		if (mSetupARTask != null
				&& mSetupARTask.getStatus() != SetupARTask.Status.FINISHED) {
			mSetupARTask.cancel(true);
			mSetupARTask = null;
		}


		// Ensure that all asynchronous operations to initialize QCAR and loading the tracker datasets do not
		// overlap:
		synchronized (mShutdownLock) {

			deinitApplicationNative();
			deinitTracker();
			QCAR.deinit();
		}
		QCARLogD("VideoPlayback::STOP EXIT");
	}

	// Moves the application to a new lifecycle status:
	private synchronized void updateApplicationStatus(int appStatus) {
		// Exit if there is no difference
		if (mAppStatus == appStatus) {
			return;
		}

		mAppStatus = appStatus;
		
		switch (mAppStatus) {
		case APPSTATUS_INIT_APP:
			// Initialize application elements that do not rely on QCAR
			// initialization:
			AnalyticsHelper.logProcessEvent("QCAR", VideoPlaybackActivity.class, "LIFECYCLE APPSTATUS_INIT_AP" );
			LOGD("QCAR_java", "LIFECYCLE APPSTATUS_INIT_APP" );
			initApplication();
			
			// Proceed to next application initialization status:
			updateApplicationStatus(APPSTATUS_INIT_QCAR);
			break;
			
		case APPSTATUS_INIT_QCAR:
			// Initialize QCAR SDK asynchronously to avoid blocking the main
			// (UI)
			// thread.
			//
			// NOTE: This task instance must be created and invoked on the UI
			// thread and it can be executed only once!
			LOGD("QCAR_java", "LIFECYCLE APPSTATUS_INIT_QCAR" );
			AnalyticsHelper.logProcessEvent("QCAR", VideoPlaybackActivity.class, "LIFECYCLE APPSTATUS_INIT_QCAR" );
			try {
				AnalyticsHelper.logProcessEvent("QCAR", VideoPlaybackActivity.class, "Init QCAR Task  status: " + "starting");
				mInitQCARTask = new InitQCARTask();
				// An AsyncTask can execute only once, so a new instance is created every time this
				// status is entered.
				mInitQCARTask.execute();
			} catch (Exception e) {
				AnalyticsHelper.logProcessEvent("QCAR", VideoPlaybackActivity.class, "Init QCAR Task  status: " + "error");
				QCARLogE("Initializing QCAR SDK failed");
			}
			break;
			
		case APPSTATUS_INIT_TRACKER:
			LOGD("QCAR_java", "LIFECYCLE APPSTATUS_INIT_TRACKER" );
			AnalyticsHelper.logProcessEvent("QCAR", VideoPlaybackActivity.class, "Lifecycle Init Image Tracker status: " + "starting");
			// Initialize the ImageTracker:
			if (initTracker() > 0) {
				updateApplicationStatus(APPSTATUS_INITED);
				AnalyticsHelper.logProcessEvent("QCAR", VideoPlaybackActivity.class, "Lifecycle Init Image Tracker status: " + "completed");
			} else {
				AnalyticsHelper.logProcessEvent("QCAR", VideoPlaybackActivity.class, "Lifecycle Init Image Tracker: error");
				QCARLogE("Failed to initialize ImageTracker.");
			}
			break;
			
		case APPSTATUS_LOAD_TRACKER:
			LOGD("QCAR_java", "LIFECYCLE APPSTATUS_INIT_LOAD_TRACKER" );
			try {
				mLoadTrackerTask = new LoadTrackerTask();
				mLoadTrackerTask.execute(ARTrackableManager.getInstance().getTriggerSets());
			} catch (Exception e) {
				QCARLogE("Loading tracking data set failed");
			}
			break;
		
		
		case APPSTATUS_INITED:
			// Hint to the virtual machine that it would be a good time to run
			// the
			// garbage collector:
			//
			// NOTE: This is only a hint. There is no guarantee that the garbage
			// collector will actually be run.
			System.gc();
			LOGD("QCAR_java", "LIFECYCLE APPSTATUS_INITED" );
			
			onQCARInitializedNative();
			
			if (mRenderer != null) {
				mRenderer.mIsActive = true;
			}
			
			// Add the GLView; after a reset of a running AR session it is there already
			if (mGlView.getParent() == null) {
				mGlFrame.addView(mGlView, 0);
			}
			
			
			updateApplicationStatus(APPSTATUS_CAMERA_RUNNING);
			
			break;
			
		case APPSTATUS_CAMERA_STOPPED:
			LOGD("QCAR_java", "LIFECYCLE APPSTATUS_CAMERA_STOPPED" );
			stopCamera();
			break;
			
		case APPSTATUS_CAMERA_RUNNING:
			LOGD("QCAR_java", "LIFECYCLE APPSTATUS_CAMERA_RUNNING" );
			startCamera();
			setProjectionMatrix();
			
			// Set continuous autofocus mode when going into this state:
			mFocusMode = FOCUS_MODE_CONTINUOUS_AUTO;

			if (!setFocusMode(FOCUS_MODE_CONTINUOUS_AUTO)) {
				// If continuous autofocus mode fails, attempt to set normal
				// autofocus
				mFocusMode = FOCUS_MODE_NORMAL;
				setFocusMode(FOCUS_MODE_NORMAL);
			}
			break;
			
		default:
			LOGE("QCAR_java", "updateApplicationStatus --> Invalid application state");
			// Any value not listed, including APPSTATUS_UNINITED, is rejected with an exception.
			throw new RuntimeException("Invalid application state");
		}
	}

	private void initApplication() {
		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		LOGD("initApplication", "Orientation change "+ mGlView);

		setRequestedOrientation(screenOrientation);
		// The orientation is fixed to landscape, so portrait mode is always false here.
		setActivityPortraitMode(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Querying Dimendions
		storeScreenDimensions();

		// As long as this window is visible to the user, keep the device's
		// screen turned on and bright:
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void setDataSet(List<TriggerSet> triggerSets) {
		ARTrackableManager.getInstance().setTriggerSets(triggerSets);
	}
	
	/**
	 * Called both for the first start and for a reset of a running AR session.
	 */
	public void startProcessOfInitializeOrResetAR() {
		LOGD("ARActivity", "Starting AR => "+trackerActive);
		makeRendererIfNeedBe();
		if (trackerActive) {
			// When the tracker is already active, teardown is handed to the renderer as a
			// runnable. trackerActive is cleared inside it, so the next call takes the init
			// branch.
			mRenderer.clutch(new Handler(), new Runnable() {
				
				@Override
				public void run() {
					ARTrackableManager trackableManager = ARTrackableManager.getInstance();
					VideoPlaybackActivity.this.trackerActive = false;
					trackableManager.resetTracker();
					VideoPlaybackActivity.this.mStopARTask = new StopARTask();
					VideoPlaybackActivity.this.mStopARTask.execute();					
				}
			}, false);
		} else {
			mRenderer.clutch(null, null, false);
			updateApplicationStatus(APPSTATUS_INIT_APP);
		}
	}

	protected void makeRendererIfNeedBe() {
		if (mRenderer == null) {
			mRenderer = new VideoPlaybackRenderer();
		}
	}
	
	// Creates the OpenGL view and attaches the renderer to it.
	protected void initApplicationAR() {
		QCARLogI("initApplicationAR");
		// Create OpenGL ES view:
		int depthSize = 16;
		int stencilSize = 0;
		boolean translucent = QCAR.requiresAlpha();
		
		mGlFrame = (FrameLayout) findViewById(R.id.layout_glframe);
		mGlView = new ARView(this);
		mGlView.init(mQCARFlags, translucent, depthSize, stencilSize);
		
		mGlView.setOnTouchListener(this);
		
		makeRendererIfNeedBe();
		mRenderer.setActivity(this);
		mGlView.setRenderer(mRenderer);
		
		
	}
	
	// Hands the trackables and textures to the native side and prepares the videos.
	protected void initAugmentations() {
		if (mAugmentationsReady) {
			ARTrackableManager trackableManager = ARTrackableManager.getInstance();
			ARTrackable[] trackables = trackableManager.getTrackables();
			Texture[] primaryTextures = trackableManager.getTextureArray();
			 
			initTrackables(trackables, primaryTextures, mButtonTextures);
			
			new LoadTextureTask(getAssets()).execute(primaryTextures);
			new LoadTextureTask(getAssets()).execute(mButtonTextures);

			if (trackables != null && trackables.length > 0) {

				loadTextures(getAssets());

				for (int i = 0; i < trackables.length; i++) {
					List<Content> contents = getContentFromTrackable(trackables[i]);

					if (contents != null) {
						Iterator<Content> iterator = contents.iterator();
						// The trackable's first video gets its player.
						while (iterator.hasNext()) {
							Content content = iterator.next();
							// A trackable keeps its player across resumes, so the position and
							// play state saved in it are read back in onResume.
							if (content instanceof ContentVideo && trackables[i].getVideoPlayerHelper() == null) {
								ContentVideo contentVideo = (ContentVideo) content;
								// The player is created with the trackable's index, which keeps
								// player and trackable indices aligned.
								VideoPlayerHelper helper = contentVideo.initVideo(i,
										this, this);
								trackables[i].setVideoPlayerHelper(helper);
							}
						}
					}
				}
			}

			// Runs after every player helper is attached, so video textures can be set up for all
			// targets at once.
			mRenderer.setupVideoTexturesIfReady();
			
			mRenderer.clutch(null, null, true);
			
		}
	}

	public int getTextureCount() {
		ARTrackableManager trackableManager = ARTrackableManager.getInstance();
		return trackableManager.getTextures().size();
	}

	public Texture getTexture(int i) {
		ARTrackableManager trackableManager = ARTrackableManager.getInstance();
		LOGD("getTexture", "==>"+trackableManager.getTextures().size());
		// i must be below getTextureCount().
		return trackableManager.getTextures().get(i).get();
	}

	public int getAugmentationCount() {
		ARTrackableManager trackableManager = ARTrackableManager.getInstance();
		return trackableManager.getTrackables().length;
	}


	/**
	 * Always returns null.
	 */
	public Texture getButtonTexture(int i) {
		return null;
	}

	// Initializes AR application components.
	protected abstract void startAR();

	private class StopARTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Prevent the onDestroy() method to overlap with
			// initialization:
			synchronized (mShutdownLock) {
				// stop() takes mShutdownLock again while it is already held here. Java monitors
				// are reentrant, so this does not deadlock. When it finishes, onPostExecute
				// restarts the lifecycle from APPSTATUS_INIT_APP.
				stop();
				return true;
			}
			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				updateApplicationStatus(APPSTATUS_INIT_APP);				
			}
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * setupAugmentations runs off the UI thread and under mShutdownLock, so it cannot overlap with
	 * stop().
	 */
	protected class SetupARTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Prevent the onDestroy() method to overlap with
			// initialization:
			synchronized (mShutdownLock) {
				setupAugmentations();
				return true;
			}
			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Set before initAugmentations, which does nothing while this flag is false. Later
				// resumes rely on it as well.
				mAugmentationsReady = true;
				initAugmentations();				
			}
			super.onPostExecute(result);
		}
	}

	private class InitQCARTask extends AsyncTask<Void, Integer, Boolean> {
		// Initialize with invalid value:
		private int mProgressValue = -1;

		// do this in background
		protected Boolean doInBackground(Void... params) {
			QCARLogD("InitQCARTask::doInBackground: QCAR initialization starting");
			// Prevent the onDestroy() method to overlap:
			synchronized (mShutdownLock) {
				// Initialize QCAR SDK:
				QCAR.setInitParameters(VideoPlaybackActivity.this, mQCARFlags, VUFORIA_LICENCE_KEY);

				do {
					// QCAR.init() blocks until an initialization step is
					// complete, then it proceeds to the next step and reports
					// progress in percents (0 ... 100%).
					// If QCAR.init() returns -1, it indicates an error.
					// Initialization is done when progress has reached 100%.
					mProgressValue = QCAR.init();

					// Publish the new state and loop until done:
					publishProgress(mProgressValue);
				} while (!isCancelled() && mProgressValue >= 0
						&& mProgressValue < 100);

				// The loop also stops on cancellation, so a cancelled task can return with
				// progress below 100. A negative progress value (for example -2, handled in
				// onPostExecute) yields false and shows the error dialog.
				return (mProgressValue > 0);
			}
		}

		// The result is not an operation performed on the other thread in background
		// so it always go on the UI thread.
		protected void onProgressUpdate(Integer... values) {
		}

		protected void onPostExecute(Boolean result) {
			// Done initializing QCAR, proceed to next application
			// initialization status:
			if (result) {
				QCARLogD("InitQCARTask::onPostExecute: QCAR initialization successful");
				// Marks the tracker as live, so the next startProcessOfInitializeOrResetAR stops
				// and restarts AR instead of initializing again.
				trackerActive = true;
				updateApplicationStatus(APPSTATUS_INIT_TRACKER);

			} else {
				AlertDialog dialogError = new AlertDialog.Builder(
						VideoPlaybackActivity.this).create();
				dialogError.setButton(DialogInterface.BUTTON_POSITIVE, "Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								System.exit(1);
							}
						});
				String logMessage;
				// NOTE: Check if initialization failed because the device is
				// not supported (-2). At this point the user should be informed
				// with a message.
				if (mProgressValue == -2) {
					logMessage = "Failed to initialize QCAR because this "
							+ "device is not supported.";
				} else {
					logMessage = "Failed to initialize QCAR.";
				}
				QCARLogE("InitQCARTask::onPostExecute: " + logMessage
						+ " Exiting.");
				dialogError.setMessage(logMessage);
				dialogError.show();
			}
		}
	}

	/**
	 * The doInBackground loop holds mShutdownLock for the whole load, so shutdown waits until
	 * loading ends.
	 */
	protected class LoadTrackerTask extends
			AsyncTask<TriggerSet, Integer, Boolean> {
		// Load the tracker data set:
		//
		// NOTE: This code must execute synchronously because loading the image
		// dataset takes several seconds and we could get ANRs if this was done
		// on the UI thread.

		private final int LOAD_RETRY = 0;
		private final int LOAD_FAILURE = -1;
		private final int LOAD_SUCCESS = 1;

		protected Boolean doInBackground(TriggerSet... params) {
			// Prevent the onDestroy() method to overlap with initialization:
			synchronized (mShutdownLock) {
				// Starting at LOAD_RETRY guarantees at least one load attempt.
				int retVal = LOAD_RETRY;
				
				int totalTrigger = 0;
				ArrayList<String> filePathList = new ArrayList<String>(params.length);
				LOGD("AudiFiles", "TRK LoadTrackerTask "+params.length);
				for (int i = 0; i < params.length; i++) {
					TriggerSet triggerSet = params[i];
					LOGD("AudiFiles", "TRK LoadTrackerTask "+triggerSet.getDstXmlPath());
					String local = triggerSet.getDstXmlPath();
					// Trigger sets with an empty destination path are skipped. Their triggers do
					// not count toward the tracker-type threshold.
					if (!TextUtils.isEmpty(local)) {
						filePathList.add(local);
						totalTrigger += triggerSet.getTriggerCount();
					}
				}
				
				String[] filePaths = filePathList.toArray(new String[filePathList.size()]);

				// Keep trying to load the data set until we succeed or it
				// reports a failure. More than 100 triggers selects the
				// other tracker type.
				while (retVal == LOAD_RETRY) {
					// loadTrackerData returns 0 to retry, -1 for failure and 1 for success. Only 0
					// repeats the loop and only -1 fails the task, so any other value counts as
					// success. Worked example: 101 triggers pass tracker type 1, while exactly 100
					// pass 0.
					retVal = loadTrackerData(filePaths, totalTrigger > 100 ? 1 : 0);
					if (retVal == LOAD_FAILURE) {
						return false;
					}
				}
				
				return true;
			}
		}

		protected void onPreExecute() {
			// Runs on the UI thread before the background load starts. Every load, wherever it is
			// started, is the one stop() cancels, so none finishes on a destroyed screen.
			mLoadTrackerTask = this;
			resetRenderSystem();
		}

		protected void onPostExecute(Boolean result) {
			QCARLogD("LoadTrackerTask::onPostExecute: execution "
					+ (result ? "successful" : "failed"));

			if (result) {
				// Done loading the tracker, update application status:
				startAR();
			} else {

				AlertDialog dialogError = new AlertDialog.Builder(
						VideoPlaybackActivity.this).create();
				dialogError.setButton(DialogInterface.BUTTON_POSITIVE,
						getString(R.string.try_again),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								updateApplicationStatus(APPSTATUS_LOAD_TRACKER);
							}
						});

				dialogError.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								System.exit(1);
							}
						});

				dialogError
						.setMessage(getString(R.string.error_loading_tracking_content));
				dialogError.show();
			}
		}
		
		public void execute(List<TriggerSet> triggerSets) {
			// Converts the list so the varargs execute is called. The list must not be null.
			execute(triggerSets.toArray(new TriggerSet[triggerSets.size()]));
		}
	}
	
	
	protected class LoadTextureTask extends AsyncTask<Texture, Void, Void> {
		AssetManager mAssetManager;
		public LoadTextureTask(AssetManager assetManager) {
			mAssetManager = assetManager;
		}
		
		@Override
		protected Void doInBackground(Texture... params) {
			
			if (params !=null) {
				// mDestroyed is checked before each texture, so loading stops part way once the
				// activity is destroyed.
				for (int i = 0; !mDestroyed && i < params.length; i++) {
					ARTrackableManager.getInstance().loadTexture(params[i], mAssetManager);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			// Post-load processing is skipped after destruction.
			if (!mDestroyed) {
				ARTrackableManager.getInstance().onPostTextureLoad();
			}
		}
		
	}

	public abstract void processFrame();

	public abstract void processForTrackable(ARTrackable trackable);

	public abstract void setupAugmentations();

	protected abstract void loadTextures(AssetManager assetManager);

	public abstract void onTracked(ARTrackable trackable);

	/**
	 * May return null, and every caller checks for that.
	 */
	public abstract List<Content> getContentFromTrackable(ARTrackable trackable);

	public abstract void singleTargetAugmentationTouched(String trackable);

	public abstract void multipleTargetAugmentationTouched(String trackable,
			ARAugmentation touchedAugmentation);

	public abstract void singleTargetAugmentationZoomed(String trackable);

	public abstract void multipleTargetAugmentationZoomed(
			ARAugmentation mARAugmentation);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean output = false;
		// Both detectors must see every event, so |= is used instead of ||. A short-circuit would
		// starve the tap detector whenever the scale detector consumed the event.
		output |= mScaleGestureDetector.onTouchEvent(event);
		output |= mGestureDetector.onTouchEvent(event);
		return output;
	}

	protected void hideProgress() {
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		LOGD("VIDEO", "VideoPlayback on Activity result");

		switch (requestCode) {
		// Only this request code marks a return from full-screen video. Other results are ignored.
		case FullscreenPlaybackActivity.REQUEST_CODE: // returning from the full-screen video
			mReturningFromFullScreen = true;
			break;
		}
		
	}

	public boolean isAppInitialized() {
		return mAppStatus == APPSTATUS_INITED;
	}

	public static final int VIDEO = 0x0;
	public static final int TLM_CONCURRENT = 0x0, TLM_SEQUENTIAL = 0x1,TLM_SEQUENTIAL_PLUS_ONE = 0x2;

	private native boolean autofocus();
	public native int initTracker();
	public native void deinitTracker();
	public native void destroyTrackerData();
	public native int loadTrackerData(String[] path, int trackerType);
	public native void unloadTrackerData();
	private native void initTrackables(ARTrackable[] trackables, Texture[] primaryTextureArray, Texture[] buttonTextureArray);
	private native boolean isTapOnScreenInsideTarget(int target, float x, float y);
	public native void onQCARInitializedNative();
	private native void deinitApplicationNative();
	private native void setActivityPortraitMode(boolean isPortrait);
	private native void resetRenderSystem();
	private native boolean setFocusMode(int mode);
	private native void startCamera();
	private native void stopCamera();
	private native void storeScreenDimensionsNative(int width, int height);
	private native String getNativeTargetName(int index);
	private native float[] getTextureToScreenPos(int target, float x, float y);
	private native float[] getScreenToTexturePos(int target, float x, float y);
	private native void setProjectionMatrix();
	private native float[] getTargetDimensions(int index);

	public enum ProgressType {
		DOWNLOADING_BROCHURE, INIT_AR
	}
}
