package uk.co.evrirel.vision.util;

import android.util.Log;

/**
 * <p>Helper class for all logging in the application</p>
 * Proxy to {@link Log}
 * 
 */
public class LogUtils {

	/**
	 * Log prefix
	 */
	private static final String LOG_PREFIX = "Audi_";
	
	/**
	 * Log prefix lenght
	 */
	private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
	
	/**
	 * Max log tag length
	 */
	private static final int MAX_LOG_TAG_LENGTH = 23;
	
	/**
	 * Qualcom log tag
	 */
	private static final String LOG_QCAR_TAG = "QCAR";


	/**
	 * Make log tag.
	 * @param str to log
	 * @return String log tag with prefix
	 */
	public static String makeLogTag(String str) {
		// Tags are capped at MAX_LOG_TAG_LENGTH (23) including the 5-character prefix, so str may
		// keep at most 18 characters. Longer names are cut to 17; a 30-character name gives
		// "Audi_" plus 17, which is 22 characters.
		if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
			return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
		}
		return LOG_PREFIX + str;
	}

	/**
	 * Don't use Log.d() unless you wrap in a Log.isLoggable() block.
	 * @param tag to log
	 * @param message to log
	 */
	public static void LOGD(final String tag, String message) {    	 
		String shortTag = makeLogTag(tag); 
		// The check uses the same prefixed, shortened tag that is logged. Log.isLoggable rejects
		// tags over 23 characters on older Android versions, so the tag is shortened first.
		if (Log.isLoggable(shortTag, Log.DEBUG)) {    
			Log.d(shortTag, message);    

		}    
	}

	/**
	 * Don't use Log.d() unless you wrap in a Log.isLoggable() block.
	 * @param tag to log
	 * @param message to log
	 * @param cause catched
	 */
	public static void LOGD(final String tag, String message, Throwable cause) {    
		String shortTag = makeLogTag(tag); 
		if (Log.isLoggable(shortTag, Log.DEBUG)) {    
			Log.d(shortTag, message, cause);   
		}    
	}

	/**
	 * Verbose logging is disabled; only the tag is built.
	 * @param tag to log
	 * @param message to log
	 */
	public static void LOGV(final String tag, String message) {  
		makeLogTag(tag); 
	}

	/** 
	 * Verbose logging is disabled; only the tag is built.
	 * @param tag to log
	 * @param message to log
	 * @param cause catched
	 */
	public static void LOGV(final String tag, String message, Throwable cause) {   
		makeLogTag(tag); 
	}

	/**
	 * Log a info message.
	 * @param tag to log
	 * @param message to log
	 */
	public static void LOGI(final String tag, String message) {    
		// Info, warning and error go straight to Log with no isLoggable check, so they are always
		// emitted.
		Log.i(makeLogTag(tag), message);  
	}

	/**
	 * Log a info message.
	 * @param tag to log
	 * @param message to log
	 * @param cause catched
	 */
	public static void LOGI(final String tag, String message, Throwable cause) {
		Log.i(makeLogTag(tag), message, cause);
	}

	/**
	 * Log a w message.
	 * @param tag to log
	 * @param message to log
	 */
	public static void LOGW(final String tag, String message) {    
		Log.w(makeLogTag(tag), message);
	}

	/**
	 * Log a w message.
	 * @param tag to log
	 * @param message to log
	 * @param cause catched
	 */
	public static void LOGW(final String tag, String message, Throwable cause) { 
		Log.w(makeLogTag(tag), message, cause);
	}

	/**
	 * Log a e message.
	 * @param tag to log
	 * @param message to log
	 */
	public static void LOGE(final String tag, String message) {   
		Log.e(makeLogTag(tag), message);
	}

	/**
	 * Log a e message.
	 * @param tag to log
	 * @param message to log
	 * @param cause catched
	 */
	public static void LOGE(final String tag, String message, Throwable cause) {  
		Log.e(makeLogTag(tag), message, cause);
	}

	/**
	 * Log a QCAR message.
	 * @param nMessage to log
	 */
	public static void QCARLogD(String nMessage)
	{
		// QCAR debug and info use the bare tag "QCAR". The error variants go through LOGE and are
		// logged as "Audi_QCAR".
		if (Log.isLoggable(LOG_QCAR_TAG, Log.DEBUG))
		{
			Log.d(LOG_QCAR_TAG, nMessage);
		}
	}
	
	/**
	 * Log a Info QCAR message.
	 * @param nMessage to log
	 */
	public static void QCARLogI(String nMessage)
	{
		Log.i(LOG_QCAR_TAG, nMessage);
	}
	
	/**
	 * Log a Error QCAR message.
	 * @param nMessage to log
	 */
	public static void QCARLogE(String nMessage)
	{
		LOGE(LOG_QCAR_TAG, nMessage);
	}
	
	/**
	 * Log a Error QCAR message.
	 * @param nMessage to log
	 * @param e catched
	 */
	public static void QCARLogE(String nMessage, Exception e)
	{
		LOGE(LOG_QCAR_TAG, nMessage, e);
	}
}
