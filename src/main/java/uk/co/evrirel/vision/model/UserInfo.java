/*
 * Holds one user's contact, address, model and marketing-consent details, turns them into request
 * parameters and keeps an optional copy in a local ORMLite table. Callers set the public fields
 * and call getParams. setStoreUserInfoLocally records the user's choice in the default shared
 * preferences and then writes or deletes the row, and getUserInfoStoredLocally reads it back.
 * Every instance carries id 1, so each save replaces the same row. Only fields annotated
 * @DatabaseField are persisted, so modelOptional, currentCar, thirdParty, type and code do not
 * come back after a reload.
 */
package uk.co.evrirel.vision.model;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import uk.co.evrirel.vision.model.persistence.DatabaseHelper;
import uk.co.evrirel.vision.util.LogUtils;

@DatabaseTable
public class UserInfo {
	/**
	 * The preference key is built from the canonical class name, for example
	 * "uk.co.evrirel.vision.model.UserInfo/STORE_USER", so it changes if the class is moved or
	 * renamed.
	 */
	private static final String  STORE_USER = UserInfo.class.getCanonicalName() + "/STORE_USER";
	
	/** Field/property id. */
	private static String TITLE = "title";
	/** Field/property id. */
	private static String FORENAME = "forename";
	/** Field/property id. */
	private static String SURNAME = "surname";
	/** Field/property id. */
	private static String EMAIL = "email";
	/** Field/property id. */
	public static String PHONE_NO = "phoneNo";
	/** Field/property id. */
	public static String POST_CODE = "postCode";
	/** Field/property id. */
	public static String COUNTRY = "country";
	/** Field/property id. */
	public static String COUNTY = "county";
	/** Field/property id. */
	public static String TOWN = "town";
	/** Field/property id. */
	public static String STREET = "street";
	/** Field/property id. */
	public static String HOUSE_NO_NAME = "houseNoName";
	/** Field/property id. */
	private static String MODEL = "model";
	/** Field/property id. */
	private static String MODELS = "models";
	/** Field/property id. */
	private static String BRAND_ID = "brandId";
	/** Field/property id. */
	private static String CHANNEL_ID = "channelId";
    /** Field/property id. */
    private static String MARKETING_BY_EMAIL = "marketingByEmail";
    /** Field/property id. */
    private static String CURRENT_CAR = "currentCar";
    /** Field/property id. */
    private static String MARKETING_BY_POST = "marketingByPost";
    /** Field/property id. */
    private static String MARKETING_BY_PHONE = "marketingByPhone";
    /** Field/property id. */
    private static String MARKETING_BY_SMS = "marketingBySMS";

	/**
	 * DB id; a single user is stored under id 1.
	 */
	@DatabaseField(id = true)
	private int id = 1;

	/** Field/property id. */
	@DatabaseField
	public String title;
	/** Field/property id. */
	@DatabaseField
	public String forename;
	/** Field/property id. */
	@DatabaseField
	public String surname;
	/** Field/property id. */
	@DatabaseField
	public String email;
	/** Field/property id. */
	@DatabaseField
	public String phoneNo;
	/** Field/property id. */
	@DatabaseField
	public String postCode;
	/** Field/property id. */
	@DatabaseField
	public String country;
	/** Field/property id. */
	@DatabaseField
	public String county;
	/** Field/property id. */
	@DatabaseField
	public String town;
	/** Field/property id. */
	@DatabaseField
	public String street;
	/** Field/property id. */
	@DatabaseField
	public String houseNoName;
	/** Field/property id. */
	@DatabaseField
	public String model;
	/** Field/property id. */
	public String modelOptional;
	/** Field/property id. */
	@DatabaseField
	public String brandId;
	/** Field/property id. */
	@DatabaseField
	public String channelId;
    /** Field/property id. */
    @DatabaseField
    public String marketingByEmail;
    /** Field/property id. */
    public String thirdParty;
    /** Field/property id. */
    public String type;
    /** Field/property id. */
    public String code;
    /** Field/property id. */
    public String currentCar;
    /** Field/property id. */
    @DatabaseField
    public String marketingByPost;
    /** Field/property id. */
    @DatabaseField
    public String marketingByPhone;
    /** Field/property id. */
    @DatabaseField
    public String marketingBySMS;
    
    /** Field/property id. */
	@DatabaseField
	public int titleInt;

	/**
	 * Retrieve a set of Key/Value pairs from the object.
	 */
	public ArrayList<NameValuePair> getParams() {
		// Parameters come out in a fixed order. The contact and address pairs, brandId and
		// channelId are always added even when their value is null, while the model and marketing
		// pairs are added only when they hold text.
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(TITLE, title));
		params.add(new BasicNameValuePair(FORENAME, forename));
		params.add(new BasicNameValuePair(SURNAME, surname));
		params.add(new BasicNameValuePair(EMAIL, email));
		params.add(new BasicNameValuePair(PHONE_NO, phoneNo));
		params.add(new BasicNameValuePair(POST_CODE, postCode));
		params.add(new BasicNameValuePair(COUNTRY, country));
		params.add(new BasicNameValuePair(COUNTY, county));
		params.add(new BasicNameValuePair(TOWN, town));
		params.add(new BasicNameValuePair(HOUSE_NO_NAME, houseNoName));
		params.add(new BasicNameValuePair(STREET, street));
		// TextUtils.isEmpty treats null and "" alike. With model "M1" and modelOptional empty, one
		// pair model=M1 is sent. Once modelOptional has text, say "M2", a single pair models=M1,M2
		// replaces it and the model key is left out. With both empty, neither key appears.
		if (TextUtils.isEmpty(modelOptional) && !TextUtils.isEmpty(model)) {
			params.add(new BasicNameValuePair(MODEL, model));
		} else if(!TextUtils.isEmpty(modelOptional)){
			params.add(new BasicNameValuePair(MODELS, model + "," + modelOptional));
		}
		params.add(new BasicNameValuePair(BRAND_ID, brandId));
		// Consent flags and currentCar are omitted rather than sent empty when unset, so the
		// receiver sees no key for them at all.
		if(!TextUtils.isEmpty(marketingByEmail)) {
			params.add(new BasicNameValuePair(MARKETING_BY_EMAIL, marketingByEmail));
		}
		if(!TextUtils.isEmpty(currentCar)) {
			params.add(new BasicNameValuePair(CURRENT_CAR, currentCar));
		}

		params.add(new BasicNameValuePair(CHANNEL_ID, channelId));
		if(!TextUtils.isEmpty(marketingByPost)) {
			params.add(new BasicNameValuePair(MARKETING_BY_POST, marketingByPost));
		}
		if(!TextUtils.isEmpty(marketingByPhone)) {
			params.add(new BasicNameValuePair(MARKETING_BY_PHONE, marketingByPhone));
		}
		if(!TextUtils.isEmpty(marketingBySMS)) {
			params.add(new BasicNameValuePair(MARKETING_BY_SMS, marketingBySMS));
		}

		return params;
	}
	
	/**
	 * Reads row 1 through the ORMLite DAO, and queryForId returns null when nothing has been
	 * saved, so callers must handle a null result. A failure is logged and rethrown, and the
	 * helper is closed in finally on both paths.
	 */
	public static UserInfo getUserInfoStoredLocally(Context ctx) throws Exception {
		UserInfo user;
		DatabaseHelper db = new DatabaseHelper(ctx);
		try {
			Dao<UserInfo, Integer> userDao = db.getUserInfoDao();
			user = userDao.queryForId(1);
		} catch (Exception e) {
			LogUtils.LOGE("UserInfo", "Could not get user from database ", e);
			throw e;
		} finally {
			db.close();
		}
		return user;
	}
	
	/**
	 * createOrUpdate keys on id, which is 1, so the first call inserts and later calls overwrite
	 * the same row. A SQLException is logged and swallowed, so the caller gets no sign that the
	 * save did not happen.
	 */
	private void storeUserInfoLocally(Context ctx) {
		DatabaseHelper db = new DatabaseHelper(ctx);
		try {
			Dao<UserInfo, Integer> userDao = db.getUserInfoDao();
			userDao.createOrUpdate(this);
		} catch (SQLException e) {
			LogUtils.LOGE("UserInfo", "Could not save user to database ", e);
		} finally {
			db.close();
		}
	}
	
	/**
	 * Deletes by this object's id, so it removes row 1 whatever the other fields hold. Errors are
	 * logged and swallowed, as in the save path.
	 */
	private void deleteUserInfoLocally(Context ctx) {
		DatabaseHelper db = new DatabaseHelper(ctx);
		try {
			Dao<UserInfo, Integer> userDao = db.getUserInfoDao();
			userDao.delete(this);
		} catch (SQLException e) {
			LogUtils.LOGE("UserInfo", "Could not save user to database ", e);
		} finally {
			db.close();
		}
	}
	
	/**
	 * The preference is committed synchronously before the database is touched, so the choice is
	 * recorded even if the following save or delete fails. True stores this object; false removes
	 * the stored row.
	 */
	public void setStoreUserInfoLocally(Context ctx, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(STORE_USER, value).commit();
		if(value){
			storeUserInfoLocally(ctx);
		} else{
			deleteUserInfoLocally(ctx);
		}
	}
	
	/**
	 * Defaults to true, so a user who never made a choice is treated as allowing local storage.
	 */
	public static boolean getShouldStoreUserInfoLocally(Context ctx){
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(STORE_USER, true);
	}
}
