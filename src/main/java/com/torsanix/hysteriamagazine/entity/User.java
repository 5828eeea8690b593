/*
 * Static helpers that read the signed-in user's stored profile values from the app's
 * SharedPreferences through Utilities.getAppPreferences. Each getter returns null when its value
 * has never been stored, and callers treat an empty or null token as a user who is not signed in.
 */
package com.torsanix.hysteriamagazine.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsanix.hysteriamagazine.utils.Utilities;

public class User {
	
	public static String userRememberTag = "userRememberTag";
    public static String KEY_USER = "user";
    /**
     * Used as the owner token for content fetched without a user token, and as the title suffix in
     * the free-download dialog.
     */
    public static String KEY_FREE = "Free";
	public  static String getUserEmailAddrs(Context context) {
		SharedPreferences pref = Utilities.getAppPreferences(context);
		return pref.getString(Utilities.KEY_EMAIL, null);
	}
	
	public  static String getUserName(Context context) {
		SharedPreferences pref = Utilities.getAppPreferences(context);
		return pref.getString(Utilities.KEY_NAME, null);
	}
	
	public  static String getUserToken(Context context) {
		SharedPreferences pref = Utilities.getAppPreferences(context);
		return pref.getString(Utilities.KEY_TOKEN, null);
	}
	
	/**
	 * Reads the same preference key as getUserEmailAddrs, so both return the same value.
	 */
	public  static String getEmailId(Context context) {
		SharedPreferences pref = Utilities.getAppPreferences(context);
		return pref.getString(Utilities.KEY_EMAIL, null);
	}
	
	public  static String getCountry(Context context) {
		SharedPreferences pref = Utilities.getAppPreferences(context);
		return pref.getString(Utilities.KEY_COUNTRY, null);
	}
	
	public  static String getId(Context context) {
		SharedPreferences pref = Utilities.getAppPreferences(context);
		return pref.getString(Utilities.KEY_ID, null);
	}
	
	public  static String getState(Context context) {
		SharedPreferences pref = Utilities.getAppPreferences(context);
		return pref.getString(Utilities.KEY_STATE, null);
	}

}
