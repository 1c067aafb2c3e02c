package uk.co.evrirel.vision.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 *	Singleton holding a weak reference to the brochure activity.
 *	
 */
public class AActivityReferenceSingleton {


	/**
	 * {@link AActivityReferenceSingleton}
	 */
	private static AActivityReferenceSingleton instance = null;
	
	/**
	 * Reference to the brochure activity
	 */
    public WeakReference<Activity>   brochureActivity = null;
	

    
    /**
     * Get the {@link AActivityReferenceSingleton}
     * @return {@link AActivityReferenceSingleton}
     */
    public static AActivityReferenceSingleton getInstance ()  {   	
    	// Create a new one
    	if ( instance == null ) {
    		// Created lazily on the first call and then kept for the life of the process;
    		// brochureActivity stays null until a caller sets it.
    		instance = new AActivityReferenceSingleton();
    	}
    	
    	// Return the AActivityReferenceSingleton
    	return instance;
    }
}
