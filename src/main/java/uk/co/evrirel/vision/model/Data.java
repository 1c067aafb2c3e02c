/*
 * A process-wide store for data the app loads at runtime: dealers, brochure, advert and accessory
 * maps, trigger sets, range models, XML paths and the wishlist. One lazily created instance is
 * shared through getInstance() until onDestroy() drops it. The brochure listing can be restored
 * from JSON kept in shared preferences. Saved brochures are rebuilt from the database by a static
 * method.
 */
package uk.co.evrirel.vision.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

import uk.co.evrirel.vision.app.ApplicationPreferences;
import uk.co.evrirel.vision.model.accessories.Wishlist;
import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.model.brochure.TriggerSet;
import uk.co.evrirel.vision.model.dealers.Dealer;
import uk.co.evrirel.vision.model.mapping.BrochureListing;
import uk.co.evrirel.vision.model.persistence.DatabaseHelper;
import uk.co.evrirel.vision.util.LogUtils;
import uk.co.evrirel.vision.util.UtilDistance;
import uk.co.evrirel.vision.ws.volley.JacksonMapper;

public class Data {

    private static final String DEALERS_STORE_FILE = "audi_dealers.json";
    private final static String PREFS_BROCHURES_LISTING = "BROCHURES_LISTING";
    private static Data instance;
    private Wishlist mWishlist;
    private List<Dealer> mDealers;

    private Map<String, Brochure> mBrochureMap;
    private Map<String, Brochure> mSavedAdverts;
    private Map<String, Brochure> mSavedAccessories;

    private List<CarRangeModel> rangeModelList;

    private List<String> dstXmlPaths;

    private List<TriggerSet> mTriggerSets;

    public boolean mBrochureMode = false;

    private Data() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards, until
     * onDestroy() clears it.
     */
    public static Data getInstance() {
        if (instance == null) {
            instance = new Data();
        }
        return instance;
    }

    /**
     * After this, the next getInstance() call builds a new, empty Data, so every cached list and
     * map is lost.
     */
    public static void onDestroy() {
        instance = null;
    }

    public void setDealers(List<Dealer> dealers) {
        mDealers = dealers;
    }

    /**
     * Never returns null: if no list was set, an empty one is created and kept.
     */
    public List<Dealer> getDealers() {
        if (mDealers == null) {
            mDealers = new ArrayList<Dealer>();
        }
        return mDealers;
    }

    /**
     * Writes each dealer's distance from location, sorts the stored list in place by ascending
     * distance and returns that same list. It requires mDealers to be non-null, as set by
     * setDealers() or getDealers().
     */
    public List<Dealer> findNearestDealer(LatLng location) {
        for (Dealer dealer : mDealers) {
            dealer.distance = UtilDistance.calculateDistance(location, dealer.getLatLng());
        }

        Collections.sort(mDealers, new Comparator<Dealer>() {
            @Override
            public int compare(Dealer a, Dealer b) {
                return a.distance > b.distance ? +1 : a.distance < b.distance ? -1 : 0;
            }
        });
        return mDealers;
    }

    /**
     * Returns the first dealer whose name matches title ignoring case, or null if none does; like
     * findNearestDealer, it reads mDealers directly.
     */
    public Dealer getDealerByName(String title) {
        for (Dealer dealer : mDealers) {
            if (dealer.dealerName.equalsIgnoreCase(title)) {
                return dealer;
            }
        }
        return null;
    }

    public void setBrochureList(Map<String, Brochure> brochureList) {
        mBrochureMap = brochureList;
    }

    public void setAdverts(Map<String, Brochure> adverts) {
        mSavedAdverts = adverts;
    }

    public Map<String, Brochure> getAdvertsList() {
        return mSavedAdverts;
    }

    public void setAccessories(Map<String, Brochure> accessories) {
        mSavedAccessories = accessories;
    }

    public Map<String, Brochure> getAccessoriesList() {
        return mSavedAccessories;
    }

    public Map<String, Brochure> getBrochures() {
        return mBrochureMap;
    }

    /**
     * Replaces the brochure, advert and accessory maps and the trigger sets with those from the
     * listing; the advert map must be non-null because its size is logged.
     */
    public void setBrochureListing(BrochureListing result) {
        HashMap<String, Brochure> adverts = result.getAdvertsMap();
        HashMap<String, Brochure> accessories = result.getAccessoriesMap();
        mBrochureMap = result.getBrochuresMap();

        mSavedAdverts = adverts;
        mSavedAccessories = accessories;
        mTriggerSets = result.getTriggerSets();

        LogUtils.LOGI("Audi", "New brochure list received, size: " + result.getBrochuresMap().size());
        LogUtils.LOGI("Audi", "New advert list received, size: " + adverts.size());
    }

    /**
     * Returns FALSE and changes nothing when no listing was saved. Otherwise the three maps are
     * first reset to empty maps and then replaced from the parsed listing, so if parsing throws
     * they are left empty.
     */
    public Boolean prepareStoredBrochureListing() throws Exception {
        // loads brochure non-parse mapping
        String savedBrochureList = ApplicationPreferences.getPreferences().getString(PREFS_BROCHURES_LISTING, "");
        Boolean has = Boolean.FALSE;

        if (!TextUtils.isEmpty(savedBrochureList)) {
            mBrochureMap = new HashMap<>();
            mSavedAdverts = new HashMap<>();
            mSavedAccessories = new HashMap<>();

            BrochureListing parsed = getBrochureListingFromJson(savedBrochureList);
            // prepareBrochuresMaps() runs before setBrochureListing(), which reads the listing's
            // maps.
            parsed.prepareBrochuresMaps();
            setBrochureListing(parsed);
            has = Boolean.TRUE;
        }
        return has;

    }

    public void saveBrochureList(String string) {
        // commit() writes synchronously, so the listing is stored before this method returns.
        ApplicationPreferences.getPreferences().edit().putString(PREFS_BROCHURES_LISTING, string).commit();
    }

    private BrochureListing getBrochureListingFromJson(String jsonText) throws IOException {
        ObjectMapper objectMapper = JacksonMapper.get();
        return objectMapper.readValue(jsonText, BrochureListing.class);
    }


    /**
     * Get all brochure with content and stuff from database. It needs
     * to add both prefetched and saved to brochure JSON string setter in Brochure model when
     * fetched from DB.
     */
    public static List<Brochure> getSavedBrochureDataFromDatabase(Context context) throws Exception {

        // The helper is closed in finally, so it is released even when getting the DAO or the
        // query throws.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        List<Brochure> savedBrochures;
        try {
            Dao<Brochure, String> dao = dbHelper.getBrochureDao();
            savedBrochures = dao.queryForAll();
        } finally {
            dbHelper.close();
        }

        final List<Brochure> brochures = new ArrayList<>(savedBrochures.size());
        ObjectMapper objectMapper = JacksonMapper.get();
        // Each stored row is re-parsed from its JSON text into a full Brochure, and the raw text
        // is copied onto the result; a row whose JSON fails to parse makes the whole call throw.
        for (Brochure b : savedBrochures) {
            Brochure brochure = objectMapper.readValue(b.getJsonString(), Brochure.class);
            brochure.setJsonString(b.getJsonString());
            brochures.add(brochure);
        }

        LogUtils.LOGD("Data", "Saved brochures:" + savedBrochures.size());
        return brochures;
    }

    public void setRangeModelList(List<CarRangeModel> rangeModelList) {
        this.rangeModelList = rangeModelList;
    }

    public List<CarRangeModel> getRangeModelList() {
        return this.rangeModelList;
    }

    public void setDstXmlPaths(List<String> dstXmlPaths) {
        this.dstXmlPaths = dstXmlPaths;
    }

    /**
     * Like getTriggerSets(), this never returns null: an empty list is created and kept.
     */
    public List<String> getDstXmlPaths() {
        if (dstXmlPaths == null) {
            dstXmlPaths = new ArrayList<String>();
        }
        return dstXmlPaths;
    }

    public List<TriggerSet> getTriggerSets() {
        if (mTriggerSets == null) {
            mTriggerSets = new ArrayList<TriggerSet>();
        }
        return mTriggerSets;
    }

//<!------------------------------------ Wishlist  ---------------------------------->

    public void setWishlist(Wishlist wishlist) {
        mWishlist = wishlist;
    }

    public Wishlist getWishlist() {
        return mWishlist;
    }
}
