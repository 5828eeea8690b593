/*
 * Checks whether the device has a connected active network and records the answer as a boolean in
 * the app's private preferences. As a broadcast receiver, it refreshes that flag on each
 * connectivity change. Other code calls networkAvailable directly to check and record in one step.
 */
package com.torsanix.hysteriamagazine.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnoza.hysteriamagazine.R;

public class NetworkState extends BroadcastReceiver {

	public static String networkAvailableTag = "networkAvailableTag";

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			networkAvailable(context);
		} 
		
	}

	public static boolean networkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		// The preferences file is named by the app_name string, and the flag is stored under
		// networkAvailableTag.
		SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		
		if (activeNetInfo != null && activeNetInfo.isConnected()) {
			editor.putBoolean(networkAvailableTag, true);
		}else{
			editor.putBoolean(networkAvailableTag, false);
		}
		// commit writes synchronously, so the flag is saved before the method returns.
		editor.commit();
		
		// Gives the same answer that was stored: true only when an active network exists and is
		// connected, false when there is no active network.
		return activeNetInfo != null ? activeNetInfo.isConnected() : false;
	}
	
	
	
}
