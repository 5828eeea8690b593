/*
 * Holds helpers used across the app: the names of folders and keys, access to one private
 * preferences file, alert dialogs, a stored network flag, a tablet test, and reading a whole file
 * as UTF-8 text.
 */
package com.torsanix.hysteriamagazine.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.selnoza.hysteriamagazine.R;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public class Utilities {

	// The magazine web service; the system property hysteria.server points it elsewhere
	public static String serverURL = System.getProperty("hysteria.server", "http://192.168.4.157/hysteria/service");

	// folders under the external storage
	public static final String dirName = "HysteriaMagazine";
	public static final String zipfile = "zip";
	public static final String unzipped = "unzipped";
	/**
	 * A file with this name in a folder keeps the Android media scanner from indexing the images
	 * stored there.
	 */
	public static final String noMedia = ".nomedia";

	// keys of the web service and of the stored values
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_RESULT = "result";
	public static final String KEY_NAME = "name";
	public static final String KEY_STATE = "state";
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_ID = "id";
	public static final String PREF_KEY_LAST_READ = "last_read";
	public static final String PREF_KEY_SCREEN_WIDTH = "screen_width";
	public static final String PREF_KEY_SCREEN_HEIGHT = "screen_height";
	public static final String value_yes = "yes";

	public static SharedPreferences getAppPreferences(Context context) {
		// The file name comes from the app_name resource. A different value of that string, such
		// as a translation, therefore opens a different file, and the stored values are not found.
		return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	public static void storeValue(Context context, String key, String value) {
		// commit writes synchronously on the calling thread before it returns.
		getAppPreferences(context).edit().putString(key, value).commit();
	}

	public static void showAlertMessage(Context context, int messageId) {
		showAlertMessage(context, context.getString(messageId));
	}

	public static void showAlertMessage(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		// The null listener means the button only dismisses the dialog.
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}

	// reads the state that NetworkState stores on each connectivity change
	public static boolean isNetworkAvailable(Context context) {
		// The default is false, so the network counts as unavailable until NetworkState has
		// written the flag.
		return getAppPreferences(context).getBoolean(NetworkState.networkAvailableTag, false);
	}

	public static boolean isTablet(Context context) {
		// The mask keeps only the size bits, and large and xlarge both count as tablets. For
		// example, normal (2) is below large (3), so the result is false.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String readJsonFile(String path) throws IOException {
		// The whole file is read into memory. A missing or unreadable file throws IOException to
		// the caller.
		return Files.toString(new File(path), Charsets.UTF_8);
	}
}
