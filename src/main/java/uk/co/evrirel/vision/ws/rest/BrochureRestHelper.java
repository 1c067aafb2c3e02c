package uk.co.evrirel.vision.ws.rest;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import uk.co.evrirel.vision.encryption.JPublicKey;
import uk.co.evrirel.vision.model.UserInfo;
import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.model.mapping.BrochureListing;
import uk.co.evrirel.vision.ws.WebURLConstants;
import uk.co.evrirel.vision.ws.volley.JacksonEncryptedRequest;
import uk.co.evrirel.vision.ws.volley.JacksonRequest;
import uk.co.evrirel.vision.ws.volley.RequestManager;

/**
 * Static entry points for the brochure listing, single brochures and brochure requests. Each call
 * queues its request and reports through the given listeners.
 */
public final class BrochureRestHelper extends RestHelper {

    public static void getBrochureList(final Response.Listener<BrochureListing> onSuccess,
                                       final Response.ErrorListener onError) {
        Map<String, String> params = new HashMap<>();
        JacksonRequest<BrochureListing> myReq = new JacksonRequest<>(Request.Method.GET,
                WebURLConstants.Audi.getBrochures(), params, BrochureListing.class, onSuccess, onError);
        RequestManager.getRequestQueue().add(myReq);
    }

    /**
     * Fetches the full brochure named by the year, season and name of the given one.
     */
    public static void getBrochure(Brochure brochure, final Response.Listener<Brochure> onSuccess,
                                   final Response.ErrorListener onError) {
        Map<String, String> params = new HashMap<>();
        JacksonRequest<Brochure> myReq = new JacksonRequest<>(Request.Method.GET,
                WebURLConstants.Audi.getBrochure(brochure), params, Brochure.class, onSuccess, onError);
        RequestManager.getRequestQueue().add(myReq);
    }

    /**
     * Sends the user's brochure request, encrypted with the server's public key, which is fetched
     * first. The user's details go with the campaign code, the model code and whether the address
     * was typed in by hand.
     */
    public static void requestBrochure(UserInfo user, String modelCode, Boolean addressManually,
                                       final Response.Listener<Object> onSuccess,
                                       final Response.ErrorListener onError) {
        final Map<String, String> params = getParamsFromUser(user);
        params.put(WebURLConstants.Salmon.CAMPAIGN_CODE_PARAMETER, WebURLConstants.Salmon.CAMPAIGN_CODE_BROCHURE);
        params.put("modelCode", modelCode);
        params.put("addressManually", String.valueOf(addressManually));

        getPublicKey(new Response.Listener<JPublicKey>() {
            @Override
            public void onResponse(JPublicKey publicKey) {
                try {
                    JacksonEncryptedRequest<Object> myReq = new JacksonEncryptedRequest<>(Request.Method.POST,
                            WebURLConstants.Salmon.getRequestBrochure(), params, publicKey.toPublicKey(),
                            Object.class, onSuccess, onError);
                    RequestManager.getRequestQueue().add(myReq);
                } catch (Exception e) {
                    onError.onErrorResponse(new VolleyError(e));
                }
            }
        }, onError);
    }
}
