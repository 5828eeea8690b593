/*
 * Sends GET requests, or form-encoded POST requests, through one HttpClient shared by every call.
 * The body of the response is returned decoded as UTF-8. Any exception is logged and turned into
 * null, so null is the only failure signal. The status code is not checked, so the body of an
 * error response is returned like any other.
 */
package com.torsanix.hysteriamagazine.utils;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.util.List;

/**
 * Sends requests to the web service and returns the body of its answer, or null on failure.
 */
public class ExecuteHttpRequest {

	private static final String TAG = "ExecuteHttpRequest";
	private static final HttpClient client = HttpClients.createDefault();

	public static String executeGetMethod(String url) {
		return execute(new HttpGet(url));
	}

	public static String executePostMethod(String url, List<NameValuePair> nameValuePairs) {
		HttpPost post = new HttpPost(url);
		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, "encoding failed", e);
			return null;
		}
		return execute(post);
	}

	private static String execute(HttpUriRequest request) {
		try {
			HttpResponse response = client.execute(request);
			// A response without an entity throws here and so also yields null.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, request.getURI() + " failed", e);
			return null;
		}
	}
}
