package uk.co.evrirel.vision.ws.rest;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;

import uk.co.evrirel.vision.model.accessories.Wishlist;
import uk.co.evrirel.vision.ws.WebURLConstants;
import uk.co.evrirel.vision.ws.volley.JacksonRequest;
import uk.co.evrirel.vision.ws.volley.RequestManager;

/**
 * Static entry points that have accessory part numbers e-mailed to the user. The body is a JSON
 * array with one object per part (productCode, normalPrice, offerPrice, offerDataEnd).
 */
public final class AccessoryRestHelper extends RestHelper {

    public static void postWishlist(Context context, String email, Wishlist wishlist,
                                    final Response.Listener<Object> onSuccess,
                                    final Response.ErrorListener onError) {
        post(email, wishlist.getWishlistJson(), onSuccess, onError);
    }

    /**
     * Sends one part, carrying only its product code.
     */
    public static void postSingleCode(Context context, String email, String code,
                                      final Response.Listener<Object> onSuccess,
                                      final Response.ErrorListener onError) {
        ArrayNode parts = JsonNodeFactory.instance.arrayNode();
        parts.addObject().put("productCode", code);
        post(email, parts, onSuccess, onError);
    }

    private static void post(String email, ArrayNode parts, Response.Listener<Object> onSuccess,
                             Response.ErrorListener onError) {
        // The URL builder inserts the address as given, so it is encoded here.
        JacksonRequest<Object> myReq = new JacksonRequest<>(Request.Method.POST,
                WebURLConstants.Mandrill.getMandrillEmail(Uri.encode(email)), parts, Object.class,
                onSuccess, onError);
        RequestManager.getRequestQueue().add(myReq);
    }
}
