/*
 * Plays the movie described by a StatusMovie extra in a full-screen VideoView surface, using a
 * MediaPlayer and MediaController it builds itself, and returns the updated StatusMovie as the
 * activity result. A created or kept surface leads to createMediaPlayer, prepareAsync leads to
 * onPrepared, which attaches the controller and seeks to the saved position, and onSeekComplete
 * then starts playback. The player and controller fields are shared between lifecycle methods,
 * surface and player callbacks and the controller adapter, each guarded by its own lock. Pause,
 * back, the close button and player errors record position and result through
 * prepareForTermination before the player is released; completion sets its result directly.
 */
package uk.co.evrirel.vision.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.concurrent.locks.ReentrantLock;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.StatusMovie;
import uk.co.evrirel.vision.util.LogUtils;

public class FullscreenPlaybackActivity extends Activity implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener {

    private VideoView mVideoView = null;
    private MediaPlayer mMediaPlayer = null;
    private SurfaceHolder mHolder = null;
    private StatusMovie mStatusMovie;
    private MediaController mMediaController = null;
    private GestureDetector mGestureDetector = null;
    /**
     * Reentrant locks are needed: createMediaPlayer's catch calls prepareForTermination and
     * destroyMediaPlayer while both locks are already held, and those methods take them again.
     */
    private ReentrantLock mMediaPlayerLock = null;
    private ReentrantLock mMediaControllerLock = null;
    /**
     * Makes prepareForTermination run once per pause-resume cycle, so onPause followed by
     * onDestroy records state only once; onResume clears it.
     */
    private boolean terminated;
    /**
     * Set in onPrepared and cleared when the player is released; it gates reading position and
     * duration in prepareForTermination and the seek in onVideoSizeChanged.
     */
    private boolean mMediaPlayerIsPrepared;
    /**
     * True from surfaceCreated to surfaceDestroyed; a surface kept through a pause is not created
     * again, so onResume builds the player on it.
     */
    private boolean mSurfaceCreated;
    public static final int REQUEST_CODE = 24987;
    /**
     * Key for the StatusMovie both read from the launching intent and written into the result
     * intent.
     */
    public static final String EXTRA_STATUS_MOVIE = "status_movie";

    /**
     * Adapter through which the MediaController drives mMediaPlayer; each call takes the player
     * lock and returns 0 or false, or does nothing, while no player exists, such as between
     * onPause and the next player being built.
     */
    private MediaController.MediaPlayerControl mPlayerInterface = new MediaController.MediaPlayerControl() {

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getBufferPercentage() {
            // Reports everything as buffered, since bufferingListener records no progress.
            return 100;
        }

        @Override
        public int getCurrentPosition() {
            int result = 0;
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                result = mMediaPlayer.getCurrentPosition();
            }
            mMediaPlayerLock.unlock();
            return result;
        }

        @Override
        public int getDuration() {
            int result = 0;
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                result = mMediaPlayer.getDuration();
            }
            mMediaPlayerLock.unlock();
            return result;
        }

        @Override
        public boolean isPlaying() {
            boolean result = false;
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                result = mMediaPlayer.isPlaying();
            }
            mMediaPlayerLock.unlock();
            return result;
        }

        @Override
        public void pause() {
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                // MediaPlayer throws when called in a state that does not allow the call, so a
                // controller press at such a moment is logged and ignored.
                try {
                    mMediaPlayer.pause();
                } catch (Exception e) {
                    LogUtils.LOGE("VIDEO", "Could not pause playback");
                }
            }
            mMediaPlayerLock.unlock();
        }

        @Override
        public void seekTo(int pos) {
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                try {
                    mMediaPlayer.seekTo(pos);
                } catch (Exception e) {
                    LogUtils.LOGE("VIDEO", "Could not seek to position");
                }
            }
            mMediaPlayerLock.unlock();
        }

        @Override
        public void start() {
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null) {
                try {
                    mMediaPlayer.start();
                } catch (Exception e) {
                    LogUtils.LOGE("VIDEO", "Could not start playback");
                }
            }
            mMediaPlayerLock.unlock();
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }
    };

    MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    };

    /**
     * Runs from onCreate and again from onResume, because onPause drops the view and holder. The
     * holder callback makes surfaceCreated build the player; onResume builds it on a kept surface.
     */
    protected void prepareViewForMediaPlayer() {
        mVideoView = (VideoView) findViewById(R.id.surface_view);
        View closeButton = findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareForTermination();
                finish();
            }
        });
        // Orientation comes from the passed StatusMovie and is applied each time the view is
        // prepared.
        setRequestedOrientation(mStatusMovie.orientationScreen);
        mHolder = mVideoView.getHolder();
        mHolder.addCallback(this);
        LogUtils.LOGD("VIDEO", "mVideoView " + (mVideoView == null ? "null" : "present"));
        LogUtils.LOGD("VIDEO", "mHolder " + (mHolder == null ? "null" : "present"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fullscreen_layout);

        mMediaControllerLock = new ReentrantLock();
        mMediaPlayerLock = new ReentrantLock();

        // The caller must supply this extra: the following lines read its fields without a null
        // check.
        mStatusMovie = (StatusMovie) getIntent().getSerializableExtra(EXTRA_STATUS_MOVIE);

        prepareViewForMediaPlayer();

        LogUtils.LOGD("VIDEO", "mSeekPosition " + mStatusMovie.currentSeekPosition);
        LogUtils.LOGD("VIDEO", "mMovieName " + mStatusMovie.movieName);
        LogUtils.LOGD("VIDEO", "mIndex " + mStatusMovie.trackableIndex);

        // The listener given here reacts to nothing; only the double-tap listener below does
        // anything, and it receives events through onTouchEvent.
        mGestureDetector = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener());

        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                boolean result = false; // did some reaction happen?
                LogUtils.LOGD("VIDEO", "onSingleTapConfirmed");
                // The controller lock keeps the controller from being released by
                // destroyMediaPlayer while it is toggled; with no controller the tap is reported
                // as not consumed.
                mMediaControllerLock.lock();
                if (mMediaController != null) {
                    if (mMediaController.isShowing()) {
                        LogUtils.LOGD("VIDEO", "hiding media controller");
                        mMediaController.hide();
                    } else {
                        LogUtils.LOGD("VIDEO", "showing media controller");
                        mMediaController.show();
                    }
                    result = true;
                }
                mMediaControllerLock.unlock();
                return result;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }
        });
    }

    /**
     * Builds a fresh player and controller on the current holder, wires every callback to this
     * activity and starts an asynchronous prepare. Any exception, for example setDataSource
     * rejecting the movie path, releases what was built and finishes the activity; since the
     * player is not prepared at that point, prepareForTermination sets no result there.
     */
    private void createMediaPlayer() {
        mMediaPlayerLock.lock();
        mMediaControllerLock.lock();
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaController = new MediaController(FullscreenPlaybackActivity.this);

            LogUtils.LOGD("VIDEO", "mMediaPlayer " + (mMediaPlayer == null ? "null" : "present"));
            LogUtils.LOGD("VIDEO", "mMediaController " + (mMediaController == null ? "null" : "present"));

            mMediaPlayer.setDataSource(mStatusMovie.movieName);
            // The holder's surface must exist, which is why this runs only from surfaceCreated or
            // from onResume when mSurfaceCreated is set.
            mMediaPlayer.setDisplay(mHolder);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns at once; the player reports readiness later through onPrepared.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            LogUtils.LOGE("VIDEO", "Error while creating the MediaPlayer: ", e);
            prepareForTermination();
            destroyMediaPlayer();
            finish();
        }
        // Released in reverse order of taking, after the catch, whose calls have taken both locks
        // again and released them.
        mMediaControllerLock.unlock();
        mMediaPlayerLock.unlock();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector, so a confirmed single tap anywhere toggles the
        // controller.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        mMediaControllerLock.lock();
        mMediaPlayerLock.lock();

        LogUtils.LOGD("VIDEO", "onPrepared");

        // Does nothing when onPause has already dropped the view, controller or player, or the
        // view is not attached to a parent.
        if (mMediaController != null && mVideoView != null && mMediaPlayer != null && mVideoView.getParent() != null) {
            LogUtils.LOGD("VIDEO", "doing a thing");
            mMediaController.setMediaPlayer(mPlayerInterface);
            // Anchors the controller to the view's parent when that parent is a View, otherwise to
            // the video view itself.
            View anchorView = mVideoView.getParent() instanceof View ? (View) mVideoView.getParent() : mVideoView;
            final boolean parentIsView = mVideoView.getParent() instanceof View;
            LogUtils.LOGD("VIDEO", "Parent " + (parentIsView ? "is" : "is not") + " a view");
            mMediaController.setAnchorView(anchorView);
            mVideoView.setMediaController(mMediaController);
            mMediaController.setEnabled(true);
            mMediaPlayerIsPrepared = true;

            // Seeks to the saved position; onSeekComplete starts playback once the seek lands. If
            // seekTo throws, playback starts from the current position instead.
            try {
                LogUtils.LOGD("VIDEO", "seeking to " + mStatusMovie.currentSeekPosition);
                mMediaPlayer.seekTo(mStatusMovie.currentSeekPosition);
            } catch (Exception e) {
                mMediaPlayer.start();
            }

            mMediaController.show();
        }
        mMediaPlayerLock.unlock();
        mMediaControllerLock.unlock();
    }

    /**
     * Releases the controller under its lock, then the player under its own. A stop that throws is
     * logged and release still runs; a second call finds both fields null and does nothing.
     */
    private void destroyMediaPlayer() {
        LogUtils.LOGD("VIDEO", "destroy media player");
        mMediaControllerLock.lock();
        if (mMediaController != null) {
            mMediaController.removeAllViews();
            mMediaController = null;
        }
        mMediaControllerLock.unlock();
        mMediaPlayerLock.lock();
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
                LogUtils.LOGE("VIDEO", "Could not stop playback", e);
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
            // The next player seeks on a size change only once it is prepared itself.
            mMediaPlayerIsPrepared = false;
        }
        mMediaPlayerLock.unlock();
    }

    /**
     * Dropping these references makes prepareViewForMediaPlayer look up the view and holder again
     * on resume.
     */
    private void destroyView() {
        mVideoView = null;
        mHolder = null;
    }

    @Override
    protected void onDestroy() {
        // After onPause has run, this returns at once because terminated is already set, and
        // destroyMediaPlayer finds nothing to release.
        prepareForTermination();
        super.onDestroy();
        destroyMediaPlayer();

        // The locks are nulled only after their last use in this activity.
        mMediaPlayerLock = null;
        mMediaControllerLock = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared so the next pause records position and result again.
        terminated = false;
        prepareViewForMediaPlayer();
        if (mSurfaceCreated) {
            createMediaPlayer();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Saves position and duration into mStatusMovie, pauses, and sets the activity result. Without
     * a prepared player, no result is set here and the position passed in is kept.
     */
    private void prepareForTermination() {
        // The first call per cycle wins; later calls before the next onResume do nothing.
        if (!terminated) {
            terminated = true;
            mMediaControllerLock.lock();
            if (mMediaController != null) {
                mMediaController.hide();
                mMediaController.removeAllViews();
            }
            mMediaControllerLock.unlock();
            mMediaPlayerLock.lock();
            // Position and duration are read only from a prepared player, so an unprepared one
            // leaves the incoming values in mStatusMovie.
            if (mMediaPlayer != null && mMediaPlayerIsPrepared) {
                mStatusMovie.currentSeekPosition = mMediaPlayer.getCurrentPosition();
                mStatusMovie.movieDuration = mMediaPlayer.getDuration();
                boolean wasPlaying = mMediaPlayer.isPlaying();
                if (wasPlaying) {
                    try {
                        mMediaPlayer.pause();
                        LogUtils.LOGD("VIDEO", "pause video");
                    } catch (Exception e) {
                        LogUtils.LOGD("VIDEO", "could not pause video");
                        LogUtils.LOGE("VIDEO", "Could not pause playback", e);
                    }
                }

                LogUtils.LOGD("VIDEO", "prepare video for termination, was playing? " + wasPlaying);

                // The result marks playing as wasPlaying and complete as its inverse: leaving at
                // 12000 ms while playing gives playing true, complete false and position 12000,
                // while leaving an already paused movie gives complete true.
                sendResultThroughIntent(wasPlaying);
            }
            mMediaPlayerLock.unlock();
        }
    }

    @Override
    public void onBackPressed() {
        // State and result are recorded before super finishes the activity, so the result is set
        // in time to be delivered to the caller.
        prepareForTermination();
        super.onBackPressed();
    }

    /**
     * Order matters: save state while the player is alive, then release it, then drop view
     * references. onResume rebuilds the view, and it or surfaceCreated recreates the player.
     */
    @Override
    protected void onPause() {
        super.onPause();

        prepareForTermination();
        destroyMediaPlayer();
        destroyView();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        createMediaPlayer();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes here; the player itself is released in onPause.
        mSurfaceCreated = false;
    }

    /**
     * Sizes the view to the full screen width with the video's aspect ratio, reading the
     * dimensions from mMediaPlayer. For a 1280x720 video on a 1080-pixel-wide screen, height is
     * 720 / 1280 * 1080 = 607.5, truncated to 607, and width is 1080.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mMediaPlayerLock.lock();
        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        mVideoView.getLayoutParams().height = (int) (((float) videoHeight / (float) videoWidth) * (float) screenWidth);
        mVideoView.getLayoutParams().width = screenWidth;

        // The seek is only issued on a prepared player, and its completion restarts playback
        // through onSeekComplete.
        if (mMediaPlayerIsPrepared) {
            mMediaPlayer.seekTo(mStatusMovie.currentSeekPosition);
        }
        mMediaPlayerLock.unlock();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        boolean handled = false;
        // Only errors from the current player are handled; for it the state is recorded, the
        // player released and the activity finished, and true is returned to tell MediaPlayer the
        // error was dealt with.
        if (mediaPlayer == mMediaPlayer) {
            handled = true;
            String errorDescription;
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: {
                    errorDescription = "The video is streamed and its container is not valid for progressive " + "playback";
                    break;
                }
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
                    errorDescription = "Media server died";
                    break;
                }
                case MediaPlayer.MEDIA_ERROR_UNKNOWN: {
                    errorDescription = "Unspecified media player error";
                    break;
                }
                default: {
                    errorDescription = "Unknown error " + what;
                }
            }
            // The log carries the description chosen from the what code plus the raw extra code.
            LogUtils.LOGE("VIDEO", "Error while opening the file for fullscreen. " + "Unloading the media player (" + errorDescription + ", " + extra + ")");
            prepareForTermination();
            destroyMediaPlayer();
            finish();
        }
        return handled;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The end is the position reached, which is how the camera screen tells a completed movie.
        mStatusMovie.movieDuration = mediaPlayer.getDuration();
        mStatusMovie.currentSeekPosition = mStatusMovie.movieDuration;
        // Passing false marks the result as not playing and complete, e.g. a 90000 ms movie
        // returns position 90000 and duration 90000.
        sendResultThroughIntent(false);
        finish();
    }

    /**
     * Every path through here reports RESULT_OK; playing and complete are written into
     * mStatusMovie itself before it is put in the intent.
     */
    private void sendResultThroughIntent(boolean wasPlaying) {
        Intent result = new Intent();
        mStatusMovie.playing = wasPlaying;
        mStatusMovie.complete = !wasPlaying;
        result.putExtra(EXTRA_STATUS_MOVIE, mStatusMovie);
        setResult(RESULT_OK, result);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Runs after every seek, including those made from the controller's seek bar, so a seek
        // while paused resumes playback.
        mMediaPlayer.start();
    }
}
