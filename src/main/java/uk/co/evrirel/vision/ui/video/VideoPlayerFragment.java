/*
 * Plays one video url on a SurfaceView inside a fragment and hands playback control to a
 * VideoControllerView. The static show and hide methods add, reshow or remove the fragment by TAG.
 * onCreate builds the MediaPlayer, onResume's playVideo sets the source, surfaceCreated binds the
 * display and starts async preparation, and onPrepared marks the player ready, binds the controls
 * and starts playback. isPrepared is the shared gate: the controller methods touch the player only
 * while it is set, and stopVideo clears it on release.
 */
package uk.co.evrirel.vision.ui.video;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.ui.views.VideoControllerView;
import uk.co.evrirel.vision.util.LogUtils;

/**
 * This Fragment handles all the boring video player stuff. It takes in a video url that is the
 * url of our video, plays it on a surface and shows media controls when the video is clicked.
 */
public class VideoPlayerFragment extends Fragment implements MediaPlayer.OnPreparedListener
        , VideoControllerView.MediaPlayerControl, MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

    /**
     * Tag under which show and hide look the fragment up in the manager.
     */
    public static final String TAG = MediaStore.Video.class.getSimpleName();

    /**
     * Argument key that carries the url from show to onCreate.
     */
    private static final String VIDEO_URL_EXTRA = "uk.co.evrirel.vision.fragment.VIDEO_URL_EXTRA";

    /**
     * Anchor view for the media controls
     */
    private FrameLayout videoPlayerLayout;

    private VideoControllerView mediaController;

    private MediaPlayer mediaPlayer;

    /**
     * Set only by onPrepared and cleared by stopVideo. Most player calls check it first, because
     * MediaPlayer rejects start, seek and duration calls before preparation.
     */
    private boolean isPrepared = false;

    /**
     * Never changed here; it is only reported through isFullScreen.
     */
    protected boolean mFullscreen = true;

    private String videoUrl;

    /**
     * Host activity, set in onAttach. It is told when the player should close.
     */
    private VideoFragmentStateListener listener;

    /**
     * Shows the video player fragment in the default video container.
     * @param fragmentManager
     * @param videoUrl the url of the video.
     */
    public static void show(FragmentManager fragmentManager, String videoUrl) {
        show(fragmentManager, videoUrl, R.id.video_fragment_container);
    }

    /**
     * If the fragment under TAG already has the same url, it is only made visible again. Otherwise
     * a new fragment carrying the url as an argument is added to idViewRoot. Both paths push a
     * back stack entry, so Back closes the player.
     */
    public static void show(FragmentManager fragmentManager, String videoUrl, int idViewRoot) {
        FragmentTransaction transaction;

        VideoPlayerFragment fragment = (VideoPlayerFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment != null && fragment.videoUrl.equals(videoUrl)) {
            transaction = fragmentManager.beginTransaction();
            transaction.show(fragment).
                    addToBackStack(null).
                    commit();
        } else {
            fragment = new VideoPlayerFragment();
            Bundle bundle = new Bundle();
            bundle.putString(VIDEO_URL_EXTRA, videoUrl);
            fragment.setArguments(bundle);

            transaction = fragmentManager.beginTransaction();
            transaction.add(idViewRoot, fragment, TAG).
                    addToBackStack(null).
                    commit();
        }

    }

    /**
     * Removes the fragment and also pops the back stack entry that show pushed.
     */
    public static void hide(FragmentManager fragmentManager) {
        VideoPlayerFragment fragment = (VideoPlayerFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .remove(fragment)
                    .commit();
            fragmentManager.popBackStack();
        }

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Completion and the fullscreen button call the listener without a null check, so a host
        // that does not implement it fails here at attach time.
        if (activity instanceof VideoFragmentStateListener) {
            listener = (VideoFragmentStateListener) activity;
        } else {
            throw new ClassCastException(
                    "activity must implement VideoFragmentStateListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoUrl = getArguments().getString(VIDEO_URL_EXTRA);

        // TextUtils.isEmpty is true for both null and "". In this branch the player stays null,
        // which onPause and onResume check for.
        if (TextUtils.isEmpty(videoUrl)) {
            //this url can not be null or empty
            Toast.makeText(getActivity(), R.string.video_error, Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } else {
            mediaPlayer = new MediaPlayer();
            mediaController = new VideoControllerView(getActivity());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_video_player, null);

        SurfaceView videoSurface = (SurfaceView) v.findViewById(R.id.surfaceview_popup);
        videoSurface.getHolder().addCallback(this);
        videoSurface.setDrawingCacheEnabled(true);
        // Taps go to clickVideoListener, which acts only while the video is playing.
        videoSurface.setOnClickListener(clickVideoListener);
        videoPlayerLayout = (FrameLayout) v.findViewById(R.id.framelayout_video);

        return v;
    }


    @Override
    public void onPause() {
        super.onPause();

        // isPlaying is false before preparation, so an unprepared player is never paused.
        if (mediaPlayer != null && isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null when onCreate rejected the url.
        if(mediaPlayer != null){
            try{
                // On the first resume the player is not playing, so playVideo sets the source.
                // After a pause, playVideo resumes the prepared player instead.
                if(!mediaPlayer.isPlaying()){
                    playVideo();
                }
            }catch (IllegalStateException x){
                LogUtils.LOGE(TAG, "IllegalStateException onResume()", x);
                playVideo();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the player when the fragment is destroyed.
        stopVideo();
    }

    public void stopVideo() {

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Cleared only here: a paused player stays prepared, so onResume starts it again,
            // while isPlaying(), seekTo, start and getDuration leave a released one alone.
            isPrepared = false;
        }
    }

    private void playVideo() {

        // A prepared player that is not playing, as after onPause, is simply started again.
        // Otherwise the source and listeners are set, and preparation is left to surfaceCreated.
        if (videoUrl.equals(videoUrl) && isPrepared && !isPlaying()) {
            mediaPlayer.start();
        } else {
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                if (videoUrl != null) {
                    mediaPlayer.setDataSource(getActivity(), Uri.parse(videoUrl));
                }

                // The listeners are registered before surfaceCreated calls prepareAsync, so
                // onPrepared and onCompletion reach this fragment.
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // An IllegalStateException only means that the source is set already.
                cannotPlay();
            } catch (SecurityException e) {
                e.printStackTrace();
                cannotPlay();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                cannotPlay();
            }
        }

    }

    /**
     * A source that cannot be set is said and the player closed, as for a missing url.
     */
    private void cannotPlay() {
        Toast.makeText(getActivity(), R.string.video_error, Toast.LENGTH_LONG).show();
        // hide removes the fragment and pops the entry that show pushed.
        hide(getFragmentManager());
    }

    /***
     * click the video surface while it is playing to bring up or hide the controls.
     */

    private View.OnClickListener clickVideoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isPlaying()) {
                toggleMediaControls();
            }
        }
    };

    private void toggleMediaControls() {
        if (isPlaying()) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        try {
            // Binding the display needs a live surface, so preparation waits for it. prepareAsync
            // returns at once, and the result arrives in onPrepared.
            mediaPlayer.setDisplay(holder);
            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            // Only logged: prepareAsync fails when the surface is made again for a player that is
            // prepared or preparing already, or when playVideo has reported a source it could not set.
            LogUtils.LOGE(TAG, "problem creating surface", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        // The controller reads and drives playback through this fragment's MediaPlayerControl
        // methods rather than the player itself, so the isPrepared guards apply to it as well.
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(videoPlayerLayout);
        start();
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        // The end of the video closes the player through the host.
        listener.onExitPlayerFragment();
    }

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
        // Always 0, because no buffering progress is tracked.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // A prepared player reports its position, also while paused; otherwise 0.
        if (isPrepared) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    public int getDuration() {
        // Returns -1 as an unknown duration before preparation or after stopVideo.
        if (isPrepared) {
            return mediaPlayer.getDuration();
        } else {
            return -1;
        }

    }

    @Override
    public boolean isFullScreen() {
        return mFullscreen;
    }

    @Override
    public boolean isPlaying() {
        // isPrepared is tested first, so the player is not queried before preparation or after
        // stopVideo has released it.
        return isPrepared && mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        // Pausing only a playing player keeps the call within MediaPlayer's valid states.
        if (isPlaying()) {
            mediaPlayer.pause();
        }

    }

    @Override
    public void seekTo(int pos) {
        if (isPrepared) {
            mediaPlayer.seekTo(pos);
        }
    }

    @Override
    public void start() {
        if (isPrepared) {
            mediaPlayer.start();
        }
    }

    /**
     * close the video fragment instead of toggling fullscreen
     */
    @Override
    public void toggleFullScreen() {
        //just exit
        listener.onExitPlayerFragment();
    }

    /**
     * Implemented by the host activity, as onAttach requires. It is called on completion and when
     * the fullscreen control is pressed.
     */
    public interface VideoFragmentStateListener {
        public void onExitPlayerFragment();
    }
}
