package com.sina.mask.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preference manager
 */
public final class AppPrefs {

    private static AppPrefs sInstance;

    private SharedPreferences prefs;
   
    /**
     * Created once on the first call; the context of later calls is ignored. Synchronized so
     * concurrent first calls still produce a single instance.
     */
    public static synchronized AppPrefs getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppPrefs(context);
        }
        return sInstance;
    }

    /**
     * Never creates an instance: returns null before getInstance or after release.
     */
    public static AppPrefs peekInstance() {
        return sInstance;
    }

    /**
     * Any reference kept from before this call has prefs set to null, so it must not be used
     * again; getInstance then builds a new one.
     */
    public static void release() {
        if(sInstance != null) {
            sInstance.prefs = null;
            sInstance = null;
        }
    }

    private AppPrefs(Context context) {
        prefs = context.getSharedPreferences("app_first_in", Context.MODE_PRIVATE);
    }

    /**
     * Write a value to shared preference
     */
    public final void putBoolean(String key, boolean value) {
        // commit writes synchronously and blocks the calling thread until the value is stored.
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Write a value to shared preference
     */
    public final void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    /**
     * Write a value to shared preference
     */
    public final void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Get a string value with default value
     * @param key   Key to be read
     * @param defaultStr    Default value
     * @return  Value corresponding to the key
     */
    public final String getString(String key, String defaultStr){
    	return prefs.getString(key, defaultStr);
    }

    /**
     * Get a boolean value
     */
    public final boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * Get a long value
     */
    public final long getLong(String key) {
        // A missing key reads as -1, so a stored -1 cannot be told apart from no value.
        return prefs.getLong(key, -1);
    }

    /**
     * Get the latitude value
     */
    public final double getLatitude() {
    	// The value is stored as text; Double.valueOf throws NumberFormatException if the stored
    	// string is not a number. 1002.0 is returned when nothing is stored.
    	return Double.valueOf(getString("last_latitude", "1002.0"));
    }

    /**
     * Get the longitude value
     */
    public final double getLongitude() {
    	return Double.valueOf(getString("last_longitude", "1002.0"));
    }

    /**
     * Get the latitude value
     */
    public final String getLatitudeString() {
        return getString("last_latitude", "1002.0");
    }

    /**
     * Get the longitude value
     */
    public final String getLongitudeString() {
        return getString("last_longitude", "1002.0");
    }

}
