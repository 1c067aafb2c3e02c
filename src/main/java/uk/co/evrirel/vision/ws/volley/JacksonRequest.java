/*
 * Volley request that sends an optional JSON body and maps the reply into responseType with the
 * shared JacksonMapper. A null requestBody leaves the body null, while anything else goes through
 * JacksonMapper.string, so the empty maps passed by the REST helpers are serialised rather than
 * left null. Replies are decoded, logged and mapped in parseNetworkResponse under the same
 * single-attempt 5000 ms retry policy as JacksonEncryptedRequest.
 */
package uk.co.evrirel.vision.ws.volley;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import uk.co.evrirel.vision.model.brochure.BaseMapping;
import uk.co.evrirel.vision.util.LogUtils;

/**
 * A {@link JsonRequest} for Jackson. {@link JsonRequest}.
 */
public class JacksonRequest<T> extends JsonRequest<T> {

    private static final int MY_SOCKET_TIMEOUT_MS = 5000;

    /** Class type to pass back the response. */
    private Class<T> responseType;

    public JacksonRequest(final int method, final String url, Object requestBody,
                          Class<T> responseType, final Response.Listener<T> listener,
                          final Response.ErrorListener errorListener) {
        super(method, url, requestBody == null ? null : JacksonMapper.string(requestBody),
                listener, errorListener);

        this.responseType = responseType;

        setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response parsedResponse;

        String charset = "UTF-8";
        // The charset is UTF-8 unless only a lowercase content-type header is present; that header
        // is then copied under Content-Type and its charset is used.
        if (!response.headers.containsKey("Content-Type")) {
            String contentType = response.headers.get("content-type");
            if (!TextUtils.isEmpty(contentType)) {
                response.headers.put("Content-Type", contentType);
                charset = HttpHeaderParser.parseCharset(response.headers);
            }
        }

        try {
            String jsonString = new String(response.data, charset);
            T mapObject = JacksonMapper.objectOrThrow(jsonString, responseType);
            // The raw JSON is logged only after mapping succeeds, so a body that fails to parse is
            // never logged.
            LogUtils.LOGD("AUDI_JSON", jsonString);
            if (mapObject instanceof BaseMapping) {
                ((BaseMapping) mapObject).setJsonString(jsonString);
            }
            parsedResponse = Response.success(mapObject,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            parsedResponse = Response.error(new ParseError(e));
        }
        return parsedResponse;
    }
}
