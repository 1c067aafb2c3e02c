/*
 * Shows a dialog with a cancel button and an OK button. Each button reports the choice to an
 * optional listener and then dismisses the dialog. The buttons are wired in onActivityCreated,
 * once the inflated view exists. The listener lives only in a field set through the setter, so a
 * fragment recreated by the system starts without one.
 */
package uk.co.evrirel.vision.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import uk.co.evrirel.vision.R;

public class WifiDialogFragment extends DialogFragment {

    public static final String TAG = WifiDialogFragment.class.getCanonicalName();

    /**
     * May be null, in which case both buttons only dismiss.
     */
    private OnWifiDialogButtonsListener mListener;

    public static WifiDialogFragment newInstance() {
        WifiDialogFragment fragment = new WifiDialogFragment();

        return fragment;
    }

    public interface OnWifiDialogButtonsListener {
        void onCancel();
        void onOk();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_wifi, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews(getView());
    }

    private void initViews(View view) {
        Button dialogButton = (Button) view.findViewById(R.id.dialog_fragment_wifi_cancel);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is notified before dismiss, while the fragment is still shown.
                if (mListener != null) {
                    mListener.onCancel();
                }
                dismiss();
            }
        });
        dialogButton = (Button) view.findViewById(R.id.dialog_fragment_wifi_ok);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onOk();
                }
                dismiss();
            }
        });
    }

    /**
     * This is a plain field, not an argument, so it must be set again on any recreated instance.
     */
    public void setOnWifiDialogButtonsListener(OnWifiDialogButtonsListener listener) {
        mListener = listener;
    }

}
