/*
 * Shared static helpers behind the REST classes. They queue Volley requests for the encryption
 * public key and for the addresses that match a postcode, start a geocoding lookup for a postcode,
 * and flatten a UserInfo into the string map used as request parameters. The two Volley methods
 * report through listeners, and the geocoding method hands its ResultReceiver to BaseGetAsync.
 * getParamsFromUser does no network work.
 */
package uk.co.evrirel.vision.ws.rest;

import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.evrirel.vision.encryption.JPublicKey;
import uk.co.evrirel.vision.model.Address;
import uk.co.evrirel.vision.model.UserInfo;
import uk.co.evrirel.vision.util.Util;
import uk.co.evrirel.vision.ws.WebURLConstants;
import uk.co.evrirel.vision.ws.volley.JacksonRequest;
import uk.co.evrirel.vision.ws.volley.RequestManager;

class RestHelper {

    /**
     * Get public key to use for encryption of sensitive information.
     */
    public static void getPublicKey(final Response.Listener<JPublicKey> onSuccess,
                                    final Response.ErrorListener onError) {

        // build request params
        Map<String, String> params = new HashMap<>();

        // send request
        JacksonRequest<JPublicKey> myReq = new JacksonRequest<>(Request.Method.GET,
                WebURLConstants.Salmon.getPublicKey(), params, JPublicKey.class, onSuccess, onError);
        RequestManager.getRequestQueue().add(myReq);
    }

    /**
     * Get list of addresses that match supplied postcode
     */
    public static void getAddressesFromPostCode(String postcode,
                                                final Response.Listener<ArrayList<Address>> onSuccess,
                                                final Response.ErrorListener onError) {
        // Only spaces are escaped, so "AB1 2CD" becomes "AB1%202CD"; other characters pass through
        // unchanged, and a null postcode throws here.
        String postCodeString = postcode.replaceAll(" ", "%20");
        Map<String, String> params = new HashMap<>();
        Class classArrayAddress = new ArrayList<Address>() {
        }.getClass();
        JacksonRequest<ArrayList<Address>> myReq = new JacksonRequest<>(Request.Method.GET,
                WebURLConstants.Salmon.getAddressesByPostcode(postCodeString), params, classArrayAddress, onSuccess,
                onError);
        RequestManager.getRequestQueue().add(myReq);
    }

    public static void getLocationFromGoogle(ResultReceiver resultReceiver, String postCode) {

        // get address details from google
        String postcode = postCode.trim().replaceAll(" ", "%20");
        // The host can be overridden with the vision.maps.url system property; otherwise the
        // public Google Maps geocoding host is used, with the region fixed to uk. The postcode is
        // trimmed first, so " AB1 2CD " becomes "AB1%202CD".
        final String url = System.getProperty("vision.maps.url", "http://maps.googleapis.com") + "/maps/api/geocode/json?address=" + postcode
                + "&region=uk&sensor=false";
        Log.i("Audi", "Url: " + url);
        new BaseGetAsync(resultReceiver).execute(url);
    }

    /**
     * Every key is always present and a null or empty field becomes "", so the map never holds
     * null values; county is sent as line4 and town as city.
     */
    protected static Map<String, String> getParamsFromUser(UserInfo userInfo) {

        Map<String, String> params = new HashMap<>();

        params.put("title", TextUtils.isEmpty(userInfo.title) ? "" : userInfo.title);
        params.put("forename", TextUtils.isEmpty(userInfo.forename) ? "" : userInfo.forename);
        params.put("surname", TextUtils.isEmpty(userInfo.surname) ? "" : userInfo.surname);
        // A number that Util.isMobilePhoneNumber accepts goes in mobilePhoneNo with homePhoneNo
        // blank; any other value, including an empty one, goes in homePhoneNo with mobilePhoneNo
        // blank.
        if (Util.isMobilePhoneNumber(userInfo.phoneNo)) {
            params.put("mobilePhoneNo", userInfo.phoneNo);
            params.put("homePhoneNo", "");
        } else {
            params.put("homePhoneNo", TextUtils.isEmpty(userInfo.phoneNo) ? "" : userInfo.phoneNo);
            params.put("mobilePhoneNo", "");
        }
        params.put("email", TextUtils.isEmpty(userInfo.email) ? "" : userInfo.email);
        params.put("modelCode", TextUtils.isEmpty(userInfo.model) ? "" : userInfo.model);
        params.put("postcode", TextUtils.isEmpty(userInfo.postCode) ? "" : userInfo.postCode);
        params.put("houseNoName",
                TextUtils.isEmpty(userInfo.houseNoName) ? "" : userInfo.houseNoName);
        params.put("street", TextUtils.isEmpty(userInfo.street) ? "" : userInfo.street);
        params.put("city", TextUtils.isEmpty(userInfo.town) ? "" : userInfo.town);
        params.put("line4", TextUtils.isEmpty(userInfo.county) ? "" : userInfo.county);

        // Each marketing flag maps an empty value or exactly "No" to "1" and anything else to "0";
        // for example "Yes" gives "0", and "no" also gives "0" because TextUtils.equals is
        // case-sensitive.
        params.put("marketingByPost",
                TextUtils.isEmpty(userInfo.marketingByPost)
                        || TextUtils.equals("No", userInfo.marketingByPost) ? "1" : "0");
        params.put("marketingByPhone",
                TextUtils.isEmpty(userInfo.marketingByPhone)
                        || TextUtils.equals("No", userInfo.marketingByPhone) ? "1" : "0");
        params.put("marketingByEmail",
                TextUtils.isEmpty(userInfo.marketingByEmail)
                        || TextUtils.equals("No", userInfo.marketingByEmail) ? "1" : "0");
        params.put("marketingBySMS",
                TextUtils.isEmpty(userInfo.marketingBySMS)
                        || TextUtils.equals("No", userInfo.marketingBySMS) ? "1" : "0"
        );
        return params;
    }
}
