/*
 * Each execute fetches only urls[0] on the AsyncTask background thread and sends one result code
 * for a non-200 status, a timeout, another I/O failure or a readable body. The connection is
 * closed in finally on every path, including the early return.
 */
package uk.co.evrirel.vision.ws.rest;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import uk.co.evrirel.vision.util.LogUtils;
import uk.co.evrirel.vision.ws.WebURLConstants;

/**
 * A plain GET of the given URL off the main thread. The body goes back through the receiver under
 * WebURLConstants.RESULT with WebURLConstants.RESULT_OK, or the receiver gets
 * RESULT_CONNECTION_TIMEOUT or RESULT_WRONG with no data.
 */
class BaseGetAsync extends AsyncTask<String, Void, Void> {

    /**
     * ResultReceiver delivers on its own handler if it was given one, otherwise on this background
     * thread.
     */
    private final ResultReceiver mReceiver;

    BaseGetAsync(ResultReceiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected Void doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Limiting both the connect and the read makes a stalled server end in
            // SocketTimeoutException instead of a hung task.
            connection.setConnectTimeout(WebURLConstants.TIMEOUT);
            connection.setReadTimeout(WebURLConstants.TIMEOUT);
            // Any status but 200, other 2xx codes included, counts as wrong and no body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                mReceiver.send(WebURLConstants.RESULT_WRONG, null);
                return null;
            }
            InputStream in = connection.getInputStream();
            Bundle data = new Bundle();
            // The whole body is read into memory as UTF-8 text.
            data.putString(WebURLConstants.RESULT, IOUtils.toString(in, "UTF-8"));
            in.close();
            mReceiver.send(WebURLConstants.RESULT_OK, data);
        } catch (SocketTimeoutException e) {
            // Caught before IOException, its superclass, so timeouts get their own result code.
            LogUtils.LOGE(WebURLConstants.TAG, "GET timed out: " + urls[0], e);
            mReceiver.send(WebURLConstants.RESULT_CONNECTION_TIMEOUT, null);
        } catch (IOException e) {
            LogUtils.LOGE(WebURLConstants.TAG, "GET failed: " + urls[0], e);
            mReceiver.send(WebURLConstants.RESULT_WRONG, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
