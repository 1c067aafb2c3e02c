/*
 * Volley request that sends an object encrypted with a public key and maps the JSON reply with
 * Jackson. The constructor serialises requestData to JSON, encrypts it with JCryptionUtil, and
 * form-encodes it with a fixed ssid into the body string given to JsonRequest, so getParams stays
 * empty. parseNetworkResponse decodes the reply into responseType, and BaseMapping results also
 * keep the raw JSON.
 */
package uk.co.evrirel.vision.ws.volley;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import uk.co.evrirel.vision.encryption.JCryptionUtil;
import uk.co.evrirel.vision.model.brochure.BaseMapping;

/**
 * A {@link JsonRequest} for Jackson. {@link JsonRequest}.
 */
public class JacksonEncryptedRequest<T> extends JsonRequest<T> {

    private static final int MY_SOCKET_TIMEOUT_MS = 5000;

    /** Charset for request. */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /** Class type to pass back the response. */
    private Class<T> responseType;

    public JacksonEncryptedRequest(final int method, final String url, Object requestData,
                                   PublicKey publicKey, Class<T> responseType,
                                   final Response.Listener<T> listener,
                                   final Response.ErrorListener errorListener) {
        // The body is built in a static helper because the call to super must come first, so no
        // instance state can be used to build it.
        super(method, url, encryptAndEncodeRequest(requestData, publicKey), listener, errorListener);

        this.responseType = responseType;

        // One attempt only: the request waits up to 5000 ms, and with zero retries a timeout goes
        // straight to errorListener, so the backoff multiplier has no effect.
        setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    private static String encryptAndEncodeRequest(Object requestData, PublicKey publicKey) {
        // create ssid and encryptedJSONString params
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("ssid", "4");
        // A null requestData is encrypted as the empty string rather than as the JSON text null.
        params.put("encryptedJSONString", JCryptionUtil.encrypt(requestData == null ? "" :
                JacksonMapper.string(requestData), publicKey));

        return encodeParameters(params);
    }

    /**
     * Converts params into an application/x-www-form-urlencoded encoded string.
     */
    private static String encodeParameters(Map<String, String> params) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            // Each pair is written as key=value& with both parts URL-encoded in UTF-8, so the
            // result ends with a trailing &; pair order follows HashMap iteration.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), PROTOCOL_CHARSET));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), PROTOCOL_CHARSET));
                encodedParams.append('&');
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + PROTOCOL_CHARSET, uee);
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // empty, as the encryption details are sent in the body built by encryptAndEncodeRequest()
        Map<String, String> params = new HashMap<String, String>(2);

        return params;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response parsedResponse;

        String charset = "UTF-8";
        // The charset stays UTF-8 unless the reply has a lowercase content-type key and no
        // Content-Type key; in that case the value is copied under Content-Type, the key
        // HttpHeaderParser.parseCharset reads.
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
