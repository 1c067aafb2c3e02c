/*
 * Holds shared request keys, status codes and the endpoint URLs of three services. Each nested
 * class builds full URLs from its own base address. Each base comes from a system property with a
 * fallback default and is read once, when its nested class is initialised, so changing the
 * property later does not affect built URLs.
 */
package uk.co.evrirel.vision.ws;

import android.util.Log;

import uk.co.evrirel.vision.model.brochure.Brochure;

public class WebURLConstants {

	// keys
	public final static String RESULT = "result";

	public static final String RECEIVER = "receiver";

	public static final int TIMEOUT = 50000;
	
	// tag
	public static final String TAG = "Audi";

	// status codes
	public static final int RESULT_NO_NETWORK_CONNECTION = 405;

	public static final int RESULT_CONNECTION_TIMEOUT = 406;

	public static final int RESULT_OK = 1;
	public static final int RESULT_WRONG = -1;
	public static final int RETRIES = 3;

    public static final int NEW_AVAILABLE = 55;

	// Terms & Conditions URL
	public static final String URL_TERMS_CONDITIONS = "http://m.example/about-us/legal-and-privacy.html";

    public static class Mandrill {

        private static final String BASE_MANDRILL = System.getProperty("vision.accessories.url", "https://accessories.example");



        public static boolean useSecureMandrill() {
            return true;
        }

        public static String getMandrillEmail(String email) {
            return String.format(BASE_MANDRILL + "?email=%s", email);
        }
    }

	// Salmon associated methods
	public static class Salmon {

		private static final String BASE_SALMON = System.getProperty("vision.soa.url", "https://soa.example");

        public static final String CAMPAIGN_CODE_PARAMETER = "campaignCode";

        /**
         * Both search templates take the location first, then a %d limit, filled by the
         * getSearchCentres methods below.
         */
        private static final String SEARCH_CENTRES_BY_LAT_LONG = "/audi-dealercentre-service/dealerservice/gettopxdealersbyll?" +
                "ll=%s,%s" +
                "&limit=%d";
        private static final String SEARCH_CENTRES = "/audi-dealercentre-service/dealerservice/gettopxdealersbylocation?" +
            "place=%s" +
            "&limit=%d";

        private static final String GET_ALL_DEAL_CENTRES = "/audi-dealercentre-service/dealerservice/centres/all/";

        private static final String GET_RANGE_MODELS = "/commonws/services/audiref/rangemodels";


        public static String getAllDealCentres() {
            return BASE_SALMON + GET_ALL_DEAL_CENTRES;
        }

		public static String getSearchCentres(String place, int limit) {
			// The place text is encoded, so "Milton Keynes" goes as "Milton%20Keynes".
			return BASE_SALMON + String.format(SEARCH_CENTRES, android.net.Uri.encode(place), limit);
		}


        /**
         * Latitude and longitude go in as given, joined by a comma: "51.5", "-0.1" and 5 produce
         * ll=51.5,-0.1&limit=5.
         */
        public static String getSearchCentresByLatLong(String latitude, String longitude, int limit) {
            return BASE_SALMON + String.format(SEARCH_CENTRES_BY_LAT_LONG, latitude, longitude, limit);
        }

        public static String getRangeModels() {return BASE_SALMON + GET_RANGE_MODELS; }

        private static final String REQUEST_TEST_SERVICES = "/commonws/services/requests/v2/requesttestdrive";
        private static final String REQUEST_BROCHURE = "/commonws/services/requests/v2/requestbrochure";
        private static final String GET_ADDRESSES_BY_POSTCODE = "/commonws/services/address/postcodeLookup/%s";
        private static final String GET_PUBLIC_KEY = "/commonws/services/encryption/%d";
        public static final String CAMPAIGN_CODE_BROCHURE = "UKAU-CE-AUDI-VISION";
        public static final String CAMPAIGN_CODE_TEST_DRIVE = "UKAU-CE-AUDI-VISION";

        public static String getRequestTestServices() {
            return BASE_SALMON + REQUEST_TEST_SERVICES;
        }

        public static String getRequestBrochure() {
            return BASE_SALMON + REQUEST_BROCHURE;
        }

        public static String getAddressesByPostcode(String postcode) {
            return BASE_SALMON + String.format(GET_ADDRESSES_BY_POSTCODE, postcode);
        }

        /**
         * Always asks for key number 4, so the path ends in /commonws/services/encryption/4.
         */
        public static String getPublicKey() {
            return BASE_SALMON + String.format(GET_PUBLIC_KEY, 4);
        }


    }

	public static class Audi {

		private static final String BASE_URL = System.getProperty("vision.content.url", "https://vision.example/");

		private static final String POSTFIX = "/jcr:content.list.json";

		private static final String BROCHURES = "/content/AudiVision/brochures/";

		/**
		 * Index URL requested by DownloadIndexService, which also uses it as the label of its
		 * analytics events.
		 */
		public static String getBrochures() {
			return BASE_URL + BROCHURES + POSTFIX;
		}

		/**
		 * Appends year, season and name under the brochures folder, then the list postfix. Year Y,
		 * season S and name N end in brochures/Y/S/N/jcr:content.list.json. The URL is also logged
		 * at info level.
		 */
		public static String getBrochure(Brochure brochure) {
			String url = BASE_URL + BROCHURES + brochure.getYear() + "/"
					+ brochure.getSeason() + "/" + brochure.getName()
					+ POSTFIX;
			Log.i(TAG, "Url: " + url);
			return url;
		}

		/**
		 * Prefixes the content base to a relative path, adding no separator of its own.
		 */
		public static String applyBaseForImage(String urlPostfix) {
			return BASE_URL + urlPostfix;
		}
	}
}
