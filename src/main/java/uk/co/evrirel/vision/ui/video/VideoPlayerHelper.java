package uk.co.evrirel.vision.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.Matrix;
import android.view.Surface;

import uk.co.evrirel.vision.model.StatusMovie;
import uk.co.evrirel.vision.util.LogUtils;

/**
 * Plays the video of one trackable, either on the renderer's video texture (a MediaPlayer drawing
 * into a SurfaceTexture made from that texture) or full screen in FullscreenPlaybackActivity. It
 * also keeps the url, seek position and load flags that the renderer and the AR activities pass
 * between them; unload keeps them so a later load can resume.
 */
public class VideoPlayerHelper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = "VIDEO";

    /**
     * The numeric type is what the renderer passes to native code as the current status.
     */
    public enum MEDIA_STATE {
        REACHED_END(0), PAUSED(1), STOPPED(2), PLAYING(3), READY(4), NOT_READY(5), ERROR(6);

        private final int type;

        MEDIA_STATE(int type) {
            this.type = type;
        }

        public int getNumericType() {
            return type;
        }
    }

    /**
     * FULLSCREEN plays only in FullscreenPlaybackActivity; ON_TEXTURE_FULLSCREEN plays on the
     * texture and can also go full screen.
     */
    public enum MEDIA_TYPE {
        FULLSCREEN, ON_TEXTURE_FULLSCREEN
    }

    /**
     * Index of the trackable this helper belongs to, handed back by the full-screen player.
     */
    private int mPosition;
    private Activity mActivity;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    private String mUrl;
    private int mSeekPosition;
    private boolean mShouldPlayImmediately;
    private boolean mLoadRequested;
    private MEDIA_TYPE mCanRequestType;

    private MEDIA_STATE mStatus;
    private MediaPlayer mMediaPlayer;
    private boolean mPlayOnPrepared;
    private SurfaceTexture mSurfaceTexture;
    private float[] mTextureMatrix;

    public VideoPlayerHelper(int position) {
        mPosition = position;
    }

    public void init() {
        mStatus = MEDIA_STATE.NOT_READY;
        mTextureMatrix = new float[16];
        Matrix.setIdentityM(mTextureMatrix, 0);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public int getSeekPosition() {
        return mSeekPosition;
    }

    public void setSeekPosition(int seekPosition) {
        mSeekPosition = seekPosition;
    }

    public boolean getShouldPlayImmediately() {
        return mShouldPlayImmediately;
    }

    public void setShouldPlayImmediately(boolean shouldPlayImmediately) {
        mShouldPlayImmediately = shouldPlayImmediately;
    }

    public boolean getLoadRequested() {
        return mLoadRequested;
    }

    public void setLoadRequested(boolean loadRequested) {
        mLoadRequested = loadRequested;
    }

    public MEDIA_TYPE getCanRequestType() {
        return mCanRequestType;
    }

    public void setCanRequestType(MEDIA_TYPE canRequestType) {
        mCanRequestType = canRequestType;
    }

    public MEDIA_STATE getStatus() {
        return mStatus;
    }

    public boolean isPlaying() {
        return mStatus == MEDIA_STATE.PLAYING;
    }

    /**
     * A player exists only after a load for the texture, until unload or an error.
     */
    public boolean isPlayableOnTexture() {
        return mMediaPlayer != null;
    }

    /**
     * Makes the surface the texture player draws into. Texture 0 (or a negative id) means the
     * renderer has no video texture, so the video can only play full screen.
     */
    public boolean setupSurfaceTexture(int textureId) {
        if (textureId <= 0) {
            return false;
        }
        mSurfaceTexture = new SurfaceTexture(textureId);
        return true;
    }

    /**
     * Replaces any earlier player. A FULLSCREEN load, or one made before the surface exists, only
     * marks the video READY; a texture load prepares a player and starts it once prepared when
     * playImmediately is set. A negative seek position keeps the stored one.
     */
    public void load(String url, MEDIA_TYPE type, boolean playImmediately, int seekPosition) {
        unload();
        mUrl = url;
        if (seekPosition >= 0) {
            mSeekPosition = seekPosition;
        }
        if (type == MEDIA_TYPE.FULLSCREEN || mSurfaceTexture == null) {
            mStatus = MEDIA_STATE.READY;
            return;
        }
        mPlayOnPrepared = playImmediately;
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(url);
            Surface surface = new Surface(mSurfaceTexture);
            mMediaPlayer.setSurface(surface);
            surface.release();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Could not load " + url, e);
            releasePlayer();
            mStatus = MEDIA_STATE.ERROR;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mStatus = MEDIA_STATE.READY;
        if (mSeekPosition > 0) {
            mMediaPlayer.seekTo(mSeekPosition);
        }
        if (mPlayOnPrepared) {
            mMediaPlayer.start();
            mStatus = MEDIA_STATE.PLAYING;
        }
    }

    /**
     * Full screen hands the video to FullscreenPlaybackActivity, from a prepared player's position,
     * else from the given seek position when it is not negative; the result comes back under request
     * code 24987. Otherwise the loaded texture player starts, after seeking when the position is
     * not negative.
     */
    public void play(boolean fullScreen, int seekPosition) {
        if (fullScreen) {
            StatusMovie statusMovie = new StatusMovie();
            statusMovie.currentSeekPosition = seekPosition >= 0 && !isPrepared() ? seekPosition : getCurrentPosition();
            statusMovie.movieDuration = getLength();
            pause();
            statusMovie.movieName = mUrl;
            statusMovie.fileName = Uri.parse(mUrl).getLastPathSegment();
            statusMovie.trackableIndex = mPosition;
            statusMovie.playing = true;
            statusMovie.orientationScreen = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            Intent intent = new Intent(mActivity, FullscreenPlaybackActivity.class);
            intent.putExtra(FullscreenPlaybackActivity.EXTRA_STATUS_MOVIE, statusMovie);
            mActivity.startActivityForResult(intent, FullscreenPlaybackActivity.REQUEST_CODE);
        } else {
            if (seekPosition >= 0) {
                mMediaPlayer.seekTo(seekPosition);
            }
            mMediaPlayer.start();
            mStatus = MEDIA_STATE.PLAYING;
        }
    }

    public void pause() {
        if (mStatus == MEDIA_STATE.PLAYING) {
            mMediaPlayer.pause();
            mStatus = MEDIA_STATE.PAUSED;
        }
    }

    /**
     * Pauses and rewinds a prepared texture player, so the next play starts from the beginning.
     * A player still preparing no longer starts by itself; without a player nothing changes.
     */
    public void stop() {
        mPlayOnPrepared = false;
        if (isPrepared()) {
            pause();
            mMediaPlayer.seekTo(0);
            mSeekPosition = 0;
            mStatus = MEDIA_STATE.STOPPED;
        }
    }

    /**
     * Releases the player; url, seek position and flags are kept.
     */
    public void unload() {
        releasePlayer();
        mStatus = MEDIA_STATE.NOT_READY;
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private boolean isPrepared() {
        return mMediaPlayer != null && mStatus != MEDIA_STATE.NOT_READY;
    }

    /**
     * In milliseconds: the player's position once prepared, otherwise the stored seek position.
     */
    public int getCurrentPosition() {
        return isPrepared() ? mMediaPlayer.getCurrentPosition() : mSeekPosition;
    }

    /**
     * In milliseconds, 0 while unknown.
     */
    public int getLength() {
        return isPrepared() ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mStatus = MEDIA_STATE.REACHED_END;
        mSeekPosition = 0;
        mOnCompletionListener.onCompletion(mediaPlayer);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        LogUtils.LOGE(TAG, "Texture player error " + what + ", " + extra + " for " + mUrl);
        releasePlayer();
        mStatus = MEDIA_STATE.ERROR;
        return true;
    }

    /**
     * Called on the GL thread for each frame while playing: latches the newest video frame into
     * the texture.
     */
    public void updateVideoData() {
        mSurfaceTexture.updateTexImage();
    }

    public float[] getSurfaceTextureTransformMatrix() {
        mSurfaceTexture.getTransformMatrix(mTextureMatrix);
        return mTextureMatrix;
    }

    public float[] getTextureMatrix() {
        return mTextureMatrix;
    }

    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }
}
