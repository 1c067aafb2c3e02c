/*
 * setMediaPlayer and setAnchorView must both run before show, since show uses the buttons that
 * setAnchorView builds and queries the player without a null check. Two runnables posted on this
 * view drive the timing: mShowProgress refreshes the bar and times, and mFadeOut hides the
 * controls. mShowing keeps show and hide in step with adding and removing this view on the anchor.
 * The seek bar works on a fixed 0 to 1000 scale that is mapped to and from the player's duration.
 * mDragging holds off the refreshes while the user drags the thumb.
 */
package uk.co.evrirel.vision.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import uk.co.evrirel.vision.R;

/**
 * Media controls for the embedded video player: rewind, play/pause and fast forward, a seek bar
 * between the elapsed and total time, and the full-screen button. setAnchorView places the bar
 * along the bottom of the anchor; show adds it there and hides it again after a few seconds.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * Milliseconds the controls stay up after show or a button press.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Milliseconds moved by one rewind or fast forward press.
     */
    private static final int SEEK_STEP = 5000;

    private MediaPlayerControl mPlayer;
    private ViewGroup mAnchor;
    /**
     * True while this view is a child of the anchor, so show never adds it twice.
     */
    private boolean mShowing;
    /**
     * True during a seek bar drag, while setProgress leaves the bar alone and the refresh loop
     * stops.
     */
    private boolean mDragging;

    private ImageButton mPauseButton;
    private ImageButton mRewButton;
    private ImageButton mFfwdButton;
    private ImageButton mFullscreenButton;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mEndTime;

    /**
     * Posted with the timeout by show, and removed whenever show restarts the timer or hide runs.
     */
    private Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Refreshes the seek bar and times about once a second while shown and playing.
     */
    private Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            int position = setProgress();
            if (!mDragging && mShowing && mPlayer.isPlaying()) {
                // Lines the next refresh up with the next whole second of playback: at 12,340 ms
                // the wait is 1000 - 340 = 660 ms. Not reposting once paused, hidden or dragging
                // ends the loop.
                postDelayed(mShowProgress, 1000 - (position % 1000));
            }
        }
    };

    public VideoControllerView(Context context) {
        super(context);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
    }

    /**
     * Builds the controls; they are attached to the anchor by show.
     */
    public void setAnchorView(ViewGroup view) {
        mAnchor = view;
        // Clearing first lets the method run again without stacking a second copy of the layout.
        removeAllViews();
        View root = LayoutInflater.from(getContext()).inflate(R.layout.video_controller, this, false);
        addView(root);

        mPauseButton = (ImageButton) root.findViewById(R.id.controller_pause);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                } else {
                    mPlayer.start();
                }
                updatePausePlay();
                // Restarts the hide timer, so the controls stay up for another three seconds after
                // each press.
                show(DEFAULT_TIMEOUT);
            }
        });
        mRewButton = (ImageButton) root.findViewById(R.id.controller_rew);
        mRewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at 0: from 3,000 ms a rewind goes to 0 rather than -2,000.
                mPlayer.seekTo(Math.max(mPlayer.getCurrentPosition() - SEEK_STEP, 0));
                setProgress();
                show(DEFAULT_TIMEOUT);
            }
        });
        mFfwdButton = (ImageButton) root.findViewById(R.id.controller_ffwd);
        mFfwdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.seekTo(mPlayer.getCurrentPosition() + SEEK_STEP);
                setProgress();
                show(DEFAULT_TIMEOUT);
            }
        });
        mFullscreenButton = (ImageButton) root.findViewById(R.id.controller_fullscreen);
        mFullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.toggleFullScreen();
            }
        });

        mProgress = (SeekBar) root.findViewById(R.id.controller_progress);
        // The bar runs 0 to 1000 whatever the video's length, so progress is in thousandths of the
        // duration.
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stays up while dragging; the timeout starts again when the drag ends.
                show(0);
                mDragging = true;
                // Stops the refresh loop so the playback position cannot pull the thumb back under
                // the finger.
                removeCallbacks(mShowProgress);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int duration = mPlayer.getDuration();
                // The bar's own updates from setProgress arrive here with fromUser false and must
                // not seek; an unknown duration gives no target.
                if (fromUser && duration > 0) {
                    // Thousandths back to milliseconds in long arithmetic so the product cannot
                    // overflow int: 250 of a 240,000 ms video seeks to 60,000.
                    int position = (int) ((long) duration * progress / 1000L);
                    mPlayer.seekTo(position);
                    mCurrentTime.setText(stringForTime(position));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                setProgress();
                updatePausePlay();
                show(DEFAULT_TIMEOUT);
                post(mShowProgress);
            }
        });
        mCurrentTime = (TextView) root.findViewById(R.id.controller_time_current);
        mEndTime = (TextView) root.findViewById(R.id.controller_time);
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * A timeout of 0 keeps the controls up until hide is called.
     */
    private void show(int timeout) {
        // Attached once; later calls only refresh the buttons and restart the timers.
        if (!mShowing && mAnchor != null) {
            setProgress();
            // Full width and natural height, held at the bottom of the anchor by the gravity.
            mAnchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            mShowing = true;
        }
        updatePausePlay();
        updateFullScreen();
        // The buttons follow what the player can do at the moment the controls are shown.
        mRewButton.setEnabled(mPlayer.canSeekBackward());
        mFfwdButton.setEnabled(mPlayer.canSeekForward());
        mPauseButton.setEnabled(mPlayer.canPause());

        // Removing before posting leaves one refresh loop and one hide timer however often show is
        // called.
        removeCallbacks(mShowProgress);
        post(mShowProgress);
        removeCallbacks(mFadeOut);
        if (timeout != 0) {
            postDelayed(mFadeOut, timeout);
        }
    }

    public void hide() {
        // Without an anchor the controls were never attached.
        if (mAnchor == null) {
            return;
        }
        // Both runnables are cancelled first so neither fires after the view is detached.
        removeCallbacks(mShowProgress);
        removeCallbacks(mFadeOut);
        mAnchor.removeView(this);
        mShowing = false;
    }

    /**
     * An unknown duration (-1 before the player is prepared) leaves the bar and total time as
     * they are. Returns the position shown.
     */
    private int setProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (duration > 0) {
            // Position in thousandths of the duration, in long arithmetic: 60,000 of 240,000 ms
            // gives 250.
            mProgress.setProgress((int) (1000L * position / duration));
            mEndTime.setText(stringForTime(duration));
        }
        // The buffer percentage times 10 fits the same 0 to 1000 scale: 45 percent shows as 450.
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        mCurrentTime.setText(stringForTime(position));
        return position;
    }

    private void updatePausePlay() {
        mPauseButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    /**
     * In full screen the button leaves it, otherwise it enters it.
     */
    private void updateFullScreen() {
        mFullscreenButton.setImageResource(mPlayer.isFullScreen() ? android.R.drawable.ic_menu_close_clear_cancel
                : android.R.drawable.ic_menu_zoom);
    }

    /**
     * Drops the milliseconds and shows hours only when there are any: 3,725,000 ms gives 1:02:05
     * and 65,000 ms gives 01:05.
     */
    private static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            // A fixed locale keeps the digits the same whatever the device language.
            return String.format(Locale.UK, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.UK, "%02d:%02d", minutes, seconds);
    }

    /**
     * What the controls drive; implemented by the player that owns them.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        /**
         * Milliseconds; the controls treat 0 or less as unknown.
         */
        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        /**
         * 0 to 100, scaled by ten onto the seek bar.
         */
        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        /**
         * Picks the icon of the full screen button.
         */
        boolean isFullScreen();

        void toggleFullScreen();
    }
}
