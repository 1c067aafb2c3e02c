/*
 * Starts Volley GET requests for dealer centres: the full list, a search by postcode or town text,
 * or a search by latitude and longitude with a result limit. Each method builds a JacksonRequest
 * from a WebURLConstants.Salmon URL, an empty parameter map and a response type, then adds it to
 * the shared RequestManager queue. Results and failures arrive later through the supplied
 * listeners, not as return values.
 */
package uk.co.evrirel.vision.ws.rest;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.evrirel.vision.model.dealers.Dealer;
import uk.co.evrirel.vision.model.mapping.DealerSearchMapping;
import uk.co.evrirel.vision.ws.WebURLConstants;
import uk.co.evrirel.vision.ws.volley.JacksonRequest;
import uk.co.evrirel.vision.ws.volley.RequestManager;

public final class LocateCentreRestHelper extends RestHelper {

    public static void getDealersCentresList(final Response.Listener<ArrayList<Dealer>> onSuccess, final Response.ErrorListener onError) {
        Map<String, String> params = new HashMap<>();
        // A raw Class of an anonymous ArrayList<Dealer> subclass stands in for the generic list
        // type, which a class literal cannot express, and is handed to the request as the response
        // type.
        Class type = new ArrayList<Dealer>() {
        }.getClass();
        JacksonRequest<ArrayList<Dealer>> myReq = new JacksonRequest<>(Request.Method.GET, WebURLConstants.Salmon.getAllDealCentres(), params, type, onSuccess, onError);
        RequestManager.getRequestQueue().add(myReq);
    }

    public static void getDealersSearchedByPostcodeOrTown(final String addressPostcode, int limit, final Response.Listener<DealerSearchMapping> onSuccess, final Response.ErrorListener onError) {
        Map<String, String> params = new HashMap<>();
        JacksonRequest<DealerSearchMapping> myReq = new JacksonRequest<>(Request.Method.GET, WebURLConstants.Salmon.getSearchCentres(addressPostcode, limit), params, DealerSearchMapping.class, onSuccess, onError);
        RequestManager.getRequestQueue().add(myReq);
    }

    public static void getDealersSearchedByPostcodeOrTown(final String lat, final String lng, int limit, final Response.Listener<DealerSearchMapping> onSuccess, final Response.ErrorListener onError) {
        Map<String, String> params = new HashMap<>();
        JacksonRequest<DealerSearchMapping> myReq = new JacksonRequest<>(Request.Method.GET, WebURLConstants.Salmon.getSearchCentresByLatLong(lat, lng, limit), params, DealerSearchMapping.class, onSuccess, onError);
        RequestManager.getRequestQueue().add(myReq);
    }
}
