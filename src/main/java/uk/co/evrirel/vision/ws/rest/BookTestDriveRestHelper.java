package uk.co.evrirel.vision.ws.rest;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import uk.co.evrirel.vision.encryption.JPublicKey;
import uk.co.evrirel.vision.model.UserInfo;
import uk.co.evrirel.vision.model.dealers.DealersSearch;
import uk.co.evrirel.vision.model.mapping.RangeModelMapping;
import uk.co.evrirel.vision.ws.WebURLConstants;
import uk.co.evrirel.vision.ws.volley.JacksonEncryptedRequest;
import uk.co.evrirel.vision.ws.volley.JacksonRequest;
import uk.co.evrirel.vision.ws.volley.RequestManager;

/**
 * Static entry points for the car range and test drive requests. Each call queues its request and
 * reports through the given listeners.
 */
public final class BookTestDriveRestHelper extends RestHelper {

    public static void getRangeModelAudiCar(final Response.Listener<RangeModelMapping> onSuccess,
                                            final Response.ErrorListener onError) {
        Map<String, String> params = new HashMap<>();
        JacksonRequest<RangeModelMapping> myReq = new JacksonRequest<>(Request.Method.GET,
                WebURLConstants.Salmon.getRangeModels(), params, RangeModelMapping.class, onSuccess, onError);
        RequestManager.getRequestQueue().add(myReq);
    }

    /**
     * Sends the user's test drive request, encrypted with the server's public key, which is
     * fetched first. The user's details go with the campaign code and the chosen centre's dealer
     * code.
     */
    public static void requestTestDrive(UserInfo user, DealersSearch dealersSearch,
                                        final Response.Listener<RangeModelMapping> onSuccess,
                                        final Response.ErrorListener onError) {
        final Map<String, String> params = getParamsFromUser(user);
        params.put(WebURLConstants.Salmon.CAMPAIGN_CODE_PARAMETER, WebURLConstants.Salmon.CAMPAIGN_CODE_TEST_DRIVE);
        params.put("dealerCode", dealersSearch.dealerCode);

        getPublicKey(new Response.Listener<JPublicKey>() {
            @Override
            public void onResponse(JPublicKey publicKey) {
                try {
                    JacksonEncryptedRequest<RangeModelMapping> myReq = new JacksonEncryptedRequest<>(
                            Request.Method.POST, WebURLConstants.Salmon.getRequestTestServices(), params,
                            publicKey.toPublicKey(), RangeModelMapping.class, onSuccess, onError);
                    RequestManager.getRequestQueue().add(myReq);
                } catch (Exception e) {
                    onError.onErrorResponse(new VolleyError(e));
                }
            }
        }, onError);
    }
}
