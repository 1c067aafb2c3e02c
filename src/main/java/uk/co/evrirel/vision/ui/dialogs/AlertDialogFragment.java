package uk.co.evrirel.vision.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import uk.co.evrirel.vision.R;

/**
 * This class looks after showing an alert dialog.
 * It displays a messages and two buttons.
 *
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * The class-name prefix keeps these keys apart from any other entries in the same Bundle.
     */
    private static final String ARG_ROOT = AlertDialogFragment.class.getCanonicalName() + "/";

    /**
     * Bundle key for the time after which dialog should auto dismiss
     */
    public static final String DISMISS_AFTER = ARG_ROOT + "DISMISS_AFTER";

    /**
     * Key of chars to set the title
     */
    public static final String TITLE_CHARS = ARG_ROOT + "TITLE_CHARS";

    /**
     * Key of resource to set the title
     */
    public static final String TITLE_RESOURCE = ARG_ROOT + "TITLE_RESOURCE";

    /**
     * Key of chars to set the copy
     */
    public static final String COPY_CHARS = ARG_ROOT + "COPY_CHARS";

    /**
     * Key of resource to set the copy
     */
    public static final String COPY_RESOURCE = ARG_ROOT + "COPY_RESOURCE";


    /**
     * Key of chars to set the dismiss button copy
     */
    public static final String BUTTON_DISMISS_CHARS = ARG_ROOT + "BUTTON_DISMISS_CHARS";


    /**
     * Key of chars to set the action button copy
     */
    public static final String BUTTON_ACTION_CHARS = ARG_ROOT + "BUTTON_ACTION_CHARS";

    /**
     * Key of resource to set the dismiss button copy
     */
    public static final String BUTTON_DISMISS_RESOURCE = ARG_ROOT + "BUTTON_DISMISS_RESOURCE";

    /**
     * Key of resource to set the action button copy
     */
    public static final String BUTTON_ACTION_RESOURCE = ARG_ROOT + "BUTTON_ACTION_RESOURCE";

    /**
     * Key for the reason for displaying the dialog
     */
    public static final String REASON = ARG_ROOT + "REASON";


    /**
     * The tag of the dialog.
     */
    public static final String TAG = AlertDialogFragment.class.getCanonicalName();

    /**
     * Default time used for auto dismissing (in milliseconds)
     */
    public static final long AUTO_DISMISS_DEFAULT = 1000 - 100;

    /**
     * These are only valid after onCreateView has run processViews.
     */
    private View mRoot;
    private TextView mTitle;
    private TextView mCopy;
    private Button mDismissButton;
    private Button mActionButton;

    /**
     * onAttach overwrites this with the hosting activity, so a listener set before attach is
     * replaced.
     */
    private AlertDialogDismissListener mListener;

    /**
     * Recorded reason to display the dialog
     */
    private int mReason;

    /**
     * Flag if action required
     */
    private boolean mActionRequired = false;

    /**
     * Runs the auto dismiss; its timer is cancelled when a button closes the dialog or the view
     * goes with its screen. The main looper's, as a dialog may be built on a background thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * args must not be null, because processViews reads it without a check. Builder.build always
     * passes one.
     */
    public static AlertDialogFragment newInstance(final Bundle args) {
        AlertDialogFragment output = new AlertDialogFragment();
        output.setArguments(args);
        return output;
    }

    public AlertDialogFragment() {
        // Set in the constructor so the style is in place before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Initialise and attach the root view
        mRoot = inflater.inflate(R.layout.dialog_alert, container, false);

        // Populate the new view
        processViews();

        return mRoot;
    }

    /**
     * Sets up the dialog and its views.
     */
    protected void processViews() {
        // This is the bundle from newInstance. It must not be null.
        final Bundle args = getArguments();

        mTitle = (TextView) mRoot.findViewById(R.id.text_title);
        mCopy = (TextView) mRoot.findViewById(R.id.text_copy);
        mDismissButton = (Button) mRoot.findViewById(R.id.button_dismiss);
        mActionButton = (Button) mRoot.findViewById(R.id.button_action);

        // For each view a resource id wins over plain text, and a view with neither key is hidden.
        // A hidden button keeps its click listener.
        setupText(mTitle, args, TITLE_RESOURCE, TITLE_CHARS);
        setupText(mCopy, args, COPY_RESOURCE, COPY_CHARS);
        setupText(mDismissButton, args, BUTTON_DISMISS_RESOURCE, BUTTON_DISMISS_CHARS);
        setupText(mActionButton, args, BUTTON_ACTION_RESOURCE, BUTTON_ACTION_CHARS);

        // Process reason passed by creator, if it set to 0 by default
        mReason = args.getInt(REASON, 0);


        // Set auto dismiss if required
        if (args.containsKey(DISMISS_AFTER)) {
            // This runs on every onCreateView, so a recreated view posts the timer again, the old
            // one being cancelled in onDestroyView. The delay counts from view creation,
            // for example 900 ms with AUTO_DISMISS_DEFAULT (1000 - 100).
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissAndCallback();
                }
            }, args.getLong(DISMISS_AFTER));
        }

        // Add listener to the dismiss button
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAndCallback();
            }
        });

        // Add listener to the Action button
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // We set the flag
                mActionRequired = true;
                // The flag is set before the callback so the listener receives true. It is never
                // reset afterwards.
                dismissAndCallback();
            }
        });

    }

    /**
     * A view that goes with its screen, not with the dialog's removal, takes its timer along; a
     * dialog closed by Back keeps it, so its listener is still told.
     */
    @Override
    public void onDestroyView() {
        if (!isRemoving()) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    /**
     * Dismiss dialog and callback to listener if available
     */
    protected void dismissAndCallback() {
        mHandler.removeCallbacksAndMessages(null);
        // The listener is notified before dismiss(). With no listener the dialog just closes.
        if (null != mListener) {
            mListener.onAlertDialogDismiss(mReason, mActionRequired);
        }
        dismiss();
    }

    /**
     * Utility method to set up display properties.
     *
     * @param view        view receiving the text
     * @param args        dialog arguments
     * @param resourceKey key of a string resource id
     * @param charsKey    key of a plain string
     */
    protected static void setupText(final TextView view, final Bundle args,
                                    final String resourceKey, final String charsKey) {
        // Only the key's presence is checked, so a stored resource id of 0 is still passed to
        // setText.
        if (args.containsKey(resourceKey)) {
            view.setText(args.getInt(resourceKey));
        } else if (args.containsKey(charsKey)) {
            view.setText(args.getString(charsKey));
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Check the caller hooks up the listener
        if (!(activity instanceof AlertDialogDismissListener)) {
            // The hosting activity is the only source checked, so a dialog shown from an activity
            // without the listener fails as soon as it attaches.
            throw new RuntimeException("The calling Activity must implement " +
                    AlertDialogDismissListener.class.getCanonicalName());
        }
        mListener = (AlertDialogDismissListener) activity;
    }

    /**
     * Hooks up the listener for the dialog buttons
     *
     * @param listener listener notified when the dialog closes
     */
    public void setAlertDialogDismissListener(AlertDialogDismissListener listener) {
        // This only sticks if called after onAttach, which otherwise replaces it with the
        // activity.
        mListener = listener;
    }

    /**
     * Builder makes it easier to create tailored dialog.
     */
    public static class Builder {

        private Bundle args = new Bundle();

        protected void clear(final String argument) {
            // Removing the opposite key keeps at most one of the resource/chars pair, so the last
            // setter called decides the text.
            if (args.containsKey(argument)) {
                args.remove(argument);
            }
        }

        /**
         * Passing null still clears the resource title, leaving no title, so the title view is
         * hidden.
         */
        public Builder setTitle(final String title) {
            clear(AlertDialogFragment.TITLE_RESOURCE);
            if (null != title) {
                args.putString(AlertDialogFragment.TITLE_CHARS, title);
            }
            return this;
        }

        public Builder setTitle(final int title) {
            clear(AlertDialogFragment.TITLE_CHARS);
            args.putInt(AlertDialogFragment.TITLE_RESOURCE, title);
            return this;
        }

        public Builder setCopy(final String copy) {
            clear(AlertDialogFragment.COPY_RESOURCE);
            if (null != copy) {
                args.putString(AlertDialogFragment.COPY_CHARS, copy);
            }
            return this;
        }

        public Builder setCopy(final int copy) {
            clear(AlertDialogFragment.COPY_CHARS);
            args.putInt(AlertDialogFragment.COPY_RESOURCE, copy);
            return this;
        }

        public Builder setDismissButton(final String button) {
            clear(AlertDialogFragment.BUTTON_DISMISS_RESOURCE);
            if (null != button) {
                args.putString(AlertDialogFragment.BUTTON_DISMISS_CHARS, button);
            }
            return this;
        }

        public Builder setDismissButton(final int button) {
            clear(AlertDialogFragment.BUTTON_DISMISS_CHARS);
            args.putInt(AlertDialogFragment.BUTTON_DISMISS_RESOURCE, button);
            return this;
        }

        public Builder setActionButton(final String button) {
            clear(AlertDialogFragment.BUTTON_ACTION_RESOURCE);
            if (null != button) {
                args.putString(AlertDialogFragment.BUTTON_ACTION_CHARS, button);
            }
            return this;
        }

        public Builder setActionButton(final int button) {
            clear(AlertDialogFragment.BUTTON_ACTION_CHARS);
            args.putInt(AlertDialogFragment.BUTTON_ACTION_RESOURCE, button);
            return this;
        }

        /**
         * Sets time in milliseconds after which dialog will auto dismiss
         *
         * @param duration time in milliseconds
         * @return Builder for chaining.
         */
        public Builder setAutoDismiss(final long duration) {
            // Any duration, including 0, turns auto dismiss on, because only the key's presence is
            // checked.
            args.putLong(AlertDialogFragment.DISMISS_AFTER, duration);
            return this;
        }

        /**
         * Sets auto dismiss with default of AUTO_DISMISS_DEFAULT
         *
         * @return Builder for chaining.
         * @see #AUTO_DISMISS_DEFAULT
         */
        public Builder setAutoDismiss() {
            return setAutoDismiss(AUTO_DISMISS_DEFAULT);
        }

        /**
         * Sets the reason for displaying
         *
         * @param reason reason id passed back to the listener
         * @return Builder for chaining.
         */
        public Builder setReason(final int reason) {
            // If this is never called, the listener receives 0.
            args.putInt(AlertDialogFragment.REASON, reason);
            return this;
        }

        /**
         * Builds output dialog ready to use.
         *
         * @return AlertDialogFragment ready to be shown be fragment manager
         */
        public AlertDialogFragment build() {
            return AlertDialogFragment.newInstance(args);
        }

    }

    /**
     * Callback when dialog closes.
     */
    public interface AlertDialogDismissListener {

        /**
         * Dialog has closed by user button press or automatically.
         *
         * @param reason  Reason id of original dialog
         * @param buttonPressed true Action button is pressed else when Dismiss button is pressed
         */
        public void onAlertDialogDismiss(final int reason, final boolean buttonPressed);

    }

}
