package uk.co.evrirel.vision.ws.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the index download broadcasts of DownloadIndexService on to a listener: progress,
 * completion and failure. Registered in code, so it needs no manifest entry.
 */
public class UpdateDownloadReceiver extends BroadcastReceiver {

    private static final String UPDATE_CONTENT = "uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver.UPDATE_CONTENT";
    private static final String ACTION_COMPLETED = "uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver.ACTION_COMPLETED";
    private static final String ACTION_ERROR = "uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver.ACTION_ERROR";
    private static final String ARG_PROCESS_STATUS = "uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver.ARG_PROCESS_STATUS";

    public interface UpdateDownloadProcessListener {
        /** @param process the progress so far, 0 to 100 */
        void onUpdate(int process);

        void onCompleted();

        void onError();
    }

    private final UpdateDownloadProcessListener mListener;

    public UpdateDownloadReceiver(UpdateDownloadProcessListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UPDATE_CONTENT.equals(action)) {
            mListener.onUpdate(intent.getIntExtra(ARG_PROCESS_STATUS, 0));
        } else if (ACTION_COMPLETED.equals(action)) {
            mListener.onCompleted();
        } else if (ACTION_ERROR.equals(action)) {
            mListener.onError();
        }
    }
}
