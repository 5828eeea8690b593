package com.torsanix.hysteriamagazine;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.torsanix.hysteriamagazine.utils.ExecuteHttpRequest;
import com.torsanix.hysteriamagazine.utils.NetworkState;
import com.torsanix.hysteriamagazine.utils.Utilities;

import hysteriaservice.MagazineService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs each test against its own stand-in service on a free port of 127.0.0.1,
 * with the app's AsyncTasks run at once and their results posted to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected MagazineService service;

	@Before
	public void startService() throws Exception {
		// Port 0 lets the service take any free port; getBaseUrl reports the one chosen.
		service = new MagazineService(0, new File("stubs/hysteriaservice"));
		service.start();
		// serverURL is static, so every test points the app at its own service.
		Utilities.serverURL = service.getBaseUrl();
		// AsyncTask background work runs at once on the calling thread; onPostExecute is still
		// posted, so idle() must run before results show.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the splash screen's part: store the network state
		NetworkState.networkAvailable(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopService() {
		service.stop();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates an account on the service, as the registration screen does. */
	protected void register(String name, String email, String password) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String[] pair : new String[][] { { "name", name }, { "email", email }, { "password", password }, { "state", "Texas" }, { "country", "United States" } }) {
			params.add(new BasicNameValuePair(pair[0], pair[1]));
		}
		// The exact ok body is required, so a duplicate or refused registration fails the test at
		// once.
		assertEquals("{\"result\":\"ok\"}", ExecuteHttpRequest.executePostMethod(service.getBaseUrl() + "/registration", params));
	}

	/** The service's answer to a login with this pair. */
	protected String login(String email, String password) {
		return ExecuteHttpRequest.executeGetMethod(service.getBaseUrl() + "/login?username=" + email + "&password=" + password);
	}

	/** Logs in on the service and stores the token, as the login screen does. */
	protected void storeToken(String email, String password) throws JSONException {
		Utilities.storeValue(RuntimeEnvironment.getApplication(), Utilities.KEY_TOKEN,
				new JSONObject(login(email, password)).getString(Utilities.KEY_TOKEN));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Clicks the view, lets the tasks it started finish and returns the message shown last. */
	protected static String click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs the results that the click's tasks posted to the main looper.
		idle();
		return lastMessage();
	}

	/** The message of the dialog shown last. */
	protected static String lastMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown yet.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
