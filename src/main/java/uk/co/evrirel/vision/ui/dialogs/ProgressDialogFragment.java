/*
 * Shows a progress dialog that cannot be cancelled, with a loading bar and a title. newInstance
 * returns the existing fragment while the static weak reference still holds it, and creates a new
 * one otherwise. onDestroy clears that reference, so the next call builds a fresh dialog. Each
 * setter stores its value and updates the view only if it exists. initViews, run from
 * onActivityCreated, replays the stored values, so callers can set progress and texts before the
 * dialog is shown.
 */
package uk.co.evrirel.vision.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.ui.views.LoadingProgressBar;

public class ProgressDialogFragment extends DialogFragment {

    public static final String TAG = ProgressDialogFragment.class.getCanonicalName();

    /**
     * Being weak, this static field alone does not keep a fragment reachable once nothing else
     * refers to it.
     */
    private static WeakReference<ProgressDialogFragment> sInstance;

    private LoadingProgressBar mProgressBar;
    private TextView           mCheckingTitle;
    private Integer            mProgress;
    /** Texts set before the views exist, applied by initViews like mProgress. */
    private String             mTitle, mLoadingText, mCompleteText;

    public static ProgressDialogFragment newInstance() {
        Log.d(TAG, "newInstance()");

        ProgressDialogFragment instance;
        if (sInstance == null) {
            instance = makeInstance();
        } else {
            instance = sInstance.get();

            // The reference can be cleared by garbage collection, so a null get() also leads to a
            // new fragment.
            if (instance == null) {
                instance = makeInstance();
            }
        }

        return instance;
    }

    protected static ProgressDialogFragment makeInstance() {
        Log.d(TAG, "makeInstance()");

        ProgressDialogFragment newFragment = new ProgressDialogFragment();
        // Back presses and touches outside the dialog do not dismiss it.
        newFragment.setCancelable(Boolean.FALSE);

        sInstance = new WeakReference<>(newFragment);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ThemeDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_progress_status, container, false);

        // Transparent backgrounds let only the layout's own content show over the dim.
        view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        view.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.transparent));
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews(getView());
    }

    private void initViews(View view) {
        mProgressBar = (LoadingProgressBar) view.findViewById(R.id.ar_initial_loading_progress_bar);
        // With no stored progress, the bar starts at 1. Otherwise the stored value goes through
        // setProgress so that 100 still means completed.
        if (mProgress == null) {
            mProgressBar.setProgress(1);
        } else {
            setProgress(mProgress);
        }

        mCheckingTitle = (TextView) view.findViewById(R.id.checking_title);
        setTitle(mTitle);
        setLoadingText(mLoadingText);
        setCompleteText(mCompleteText);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        if (mProgressBar != null) {
            // Exactly 100 switches the bar to its completed state. Any other value, such as 99, is
            // set as plain progress.
            if (progress == 100) {
                mProgressBar.setStatusProgressBarAsCompleted();
            } else {
                mProgressBar.setProgress(progress);
            }
        }
    }

    public int getProgress() {
        // Before the views exist this returns 0, even if setProgress already stored a value.
        return mProgressBar != null ? mProgressBar.getProgress() : 0;
    }

    public void setTitle(String text) {
        mTitle = text;
        if (mCheckingTitle != null) {
            mCheckingTitle.setText(text);
        }
    }

    public void setLoadingText(String text) {
        mLoadingText = text;
        if (mProgressBar != null) {
            mProgressBar.setLoadingText(text);
        }
    }

    public void setCompleteText(String text) {
        mCompleteText = text;
        if (mProgressBar != null) {
            mProgressBar.setCompleteText(text);
        }
    }

    public void restartStatusProgressBar() {
        // Call only after onActivityCreated, since mProgressBar is null before then.
        mProgressBar.restartStatusProgressBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the reference makes the next newInstance create a new fragment.
        sInstance = null;
    }

}
