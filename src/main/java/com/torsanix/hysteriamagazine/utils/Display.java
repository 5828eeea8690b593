/*
 * Reads the pixel width and height of an activity's default display, filling a fresh
 * DisplayMetrics on each call.
 */
package com.torsanix.hysteriamagazine.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Display {

	public static int getWidthPixels(Activity activity) {
		return getMetrics(activity).widthPixels;
	}

	public static int getHeightPixels(Activity activity) {
		return getMetrics(activity).heightPixels;
	}

	private static DisplayMetrics getMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
}
