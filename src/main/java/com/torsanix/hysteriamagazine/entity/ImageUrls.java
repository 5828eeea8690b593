/*
 * Turns one JSON object into a Serializable pair of thumbnail and large image URLs. The fields
 * have getters only, so the values are fixed once parseJsonObject has filled them.
 */
package com.torsanix.hysteriamagazine.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One image of a magazine's gallery: its thumbnail and its large image.
 */
public class ImageUrls implements Serializable {

	private static final long serialVersionUID = 1L;

	public static String key_thumb = "thumb";
	public static String key_large = "large";

	private String thumb;
	private String large;

	public String getThumb() {
		return thumb;
	}

	public String getLarge() {
		return large;
	}

	public static ImageUrls parseJsonObject(JSONObject json) throws JSONException {
		ImageUrls imageUrls = new ImageUrls();
		// A missing key leaves the field null rather than empty. The key names are static and not
		// final, so changing them alters every later parse.
		imageUrls.thumb = json.optString(key_thumb, null);
		imageUrls.large = json.optString(key_large, null);
		return imageUrls;
	}
}
