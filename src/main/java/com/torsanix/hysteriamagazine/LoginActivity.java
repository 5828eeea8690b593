/*
 * Login screen that validates an email and password locally and then posts them to the server in a
 * background task. A token in an "ok" reply is stored, and the activity finishes with RESULT_OK. A
 * forgot-password dialog sends the email in a GET query and reports whether the server answered
 * "ok". Stored email and password preferences prefill the fields on create. After a successful
 * login, the stored email is refreshed and the stored password is removed.
 */
package com.torsanix.hysteriamagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torsanix.hysteriamagazine.utils.ExecuteHttpRequest;
import com.torsanix.hysteriamagazine.utils.NetworkState;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText emailIdEditText, passwordEditText;
	private Button login;
	private Button forgotpassword;
	private String TAG = "LoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		this.getActionBar().hide();

		emailIdEditText = (EditText) findViewById(R.id.emailid);
		passwordEditText = (EditText) findViewById(R.id.password);
		findViewById(R.id.login).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.forgotpassword).setOnClickListener(this);
		
		// Empty defaults leave the fields blank when nothing is stored; a stored password is
		// removed by onPostExecute after a successful login.
		SharedPreferences prefs = Utilities.getAppPreferences(this);
		String email = prefs.getString(Utilities.KEY_EMAIL, "");
		String pw = prefs.getString(Utilities.KEY_PASSWORD, "");
		
		emailIdEditText.setText(email);
		passwordEditText.setText(pw);
	}

	/**
	 * View.OnClickListener
	 */
	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; the three handled ids match the listeners
		// registered in onCreate.
		switch (v.getId()) {
		case R.id.forgotpassword:
			View forgotpasswd_layout = LayoutInflater.from(this).inflate(R.layout.forgotpasswd_layout, null);
			final EditText emailId = (EditText) forgotpasswd_layout.findViewById(R.id.forgotpassword_emailId);
			AlertDialog.Builder forgotLayoutDialog = new AlertDialog.Builder(this);
			forgotLayoutDialog.setTitle(R.string.msg_pw_recovery);
			forgotLayoutDialog.setView(forgotpasswd_layout);
			forgotLayoutDialog.setPositiveButton(R.string.submit,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							String emailID = emailId.getText().toString();
							// The dialog closes on either button, so an invalid address shows an
							// alert and the dialog must be reopened to try again.
							if (TextUtils.isEmpty(emailID)
									|| !Patterns.EMAIL_ADDRESS.matcher(emailID)
											.matches()) {
								Utilities.showAlertMessage(LoginActivity.this,
										R.string.message_emailid);
							} else {
								boolean isNetWorkAvailable = NetworkState.networkAvailable(LoginActivity.this);
								if (!isNetWorkAvailable) {
									Utilities.showAlertMessage(LoginActivity.this,
											R.string.networkerror);
								} else {
									ForgotPasswordAsync forgotPasswordAsync = new ForgotPasswordAsync();
									forgotPasswordAsync.execute(emailID);
								}
							}
						}
					});
			forgotLayoutDialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			forgotLayoutDialog.create().show();
			break;

		case R.id.login:

			// Network availability is checked before the fields are read, so an offline user sees
			// the network error even with an empty form.
			boolean isNetWorkAvailable = NetworkState.networkAvailable(LoginActivity.this);
			if (!isNetWorkAvailable) {
				Utilities.showAlertMessage(this, R.string.networkerror);
			} else {
				String emailid = emailIdEditText.getText().toString();
				String password = passwordEditText.getText().toString();

				// The email must be non-empty and match the platform's address pattern. An invalid
				// email clears that field, while an empty password only shows an alert and keeps
				// the typed email.
				if (TextUtils.isEmpty(emailid)
						|| !Patterns.EMAIL_ADDRESS.matcher(emailid).matches()) {
					Utilities.showAlertMessage(this, R.string.message_emailid);
					emailIdEditText.setText("");
				} else if (TextUtils.isEmpty(password)) {
					Utilities.showAlertMessage(this,
							R.string.message_empty_password);
				} else {
					// The email and password are passed as params[0] and params[1] in this order,
					// which doInBackground relies on.
					LoginAsync login = new LoginAsync();
					login.execute(emailid, password);
				}
			}
			break;

		case R.id.register:
			Intent registerIntent = new Intent(LoginActivity.this,
					RegistrationActivity.class);
			startActivity(registerIntent);
			break;

		default:
			break;
		}
	}

	/**
	 * Returns true only when the body parses as JSON, has a result equal to "ok" ignoring case,
	 * and carries a token; the token is stored as a side effect. For example, {"result":"OK"}
	 * without a token yields false and stores nothing. Empty or malformed replies also yield
	 * false.
	 */
	private boolean parseLoginResponse(String response) {
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject obj = new JSONObject(response);
				String result = null;
				if (obj.has(Utilities.KEY_RESULT)) {
					result = obj.getString(Utilities.KEY_RESULT);
				}

				if (result != null && result.equalsIgnoreCase("ok")) {
					if (obj.has(Utilities.KEY_TOKEN)) {
						Utilities.storeValue(this, Utilities.KEY_TOKEN,
								obj.getString(Utilities.KEY_TOKEN));
						return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	// encodes a value for use as a URL query parameter
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Runs the login off the UI thread, with a modal, non-cancelable progress dialog shown from
	 * onPreExecute until onPostExecute.
	 */
	class LoginAsync extends AsyncTask<String, Void, Boolean> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(LoginActivity.this);
			dialog.setMessage(getString(R.string.authenticating));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String url = Utilities.serverURL + "/login";

			// the pair goes in the body of a POST, not in the url
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("username", params[0]));
			nameValuePairs.add(new BasicNameValuePair(Utilities.KEY_PASSWORD, params[1]));
			// The reply goes straight to parseLoginResponse, so the token is stored on this
			// background thread before onPostExecute runs.
			String response = ExecuteHttpRequest.executePostMethod(url, nameValuePairs);
			return parseLoginResponse(response);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				dialog.dismiss();
				if (result) {
					// The email is read back from the field, which the modal dialog kept from
					// being edited during the request.
					Utilities.storeValue(LoginActivity.this,
							Utilities.KEY_EMAIL, emailIdEditText.getText()
									.toString());
					// the password is not kept: only the token is
					Utilities.getAppPreferences(LoginActivity.this).edit()
							.remove(Utilities.KEY_PASSWORD).commit();
					Intent returnIntent = new Intent();
					setResult(RESULT_OK, returnIntent);
					finish();
				} else {
					Utilities.showAlertMessage(LoginActivity.this,
							R.string.invalid_user);
				}
			}
		}
	}

	/**
	 * Returns the server's result string, or null when the reply is empty, not JSON, or has no
	 * result key.
	 */
	class ForgotPasswordAsync extends AsyncTask<String, Void, String> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(LoginActivity.this);
			dialog.setMessage(getString(R.string.msg_wait));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			StringBuilder webServiceURL = new StringBuilder(Utilities.serverURL
					+ "/forgotpassword?");

			// The address is URL-encoded so that characters such as + or & cannot break the query
			// string.
			webServiceURL.append("email=" + encodeParam(params[0]));
			String url = webServiceURL.toString();
			String response = ExecuteHttpRequest.executeGetMethod(url);
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject obj = new JSONObject(response);
					String result = null;
					if (obj.has(Utilities.KEY_RESULT)) {
						result = obj.getString(Utilities.KEY_RESULT);
						return result;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				dialog.dismiss();
				// Any result other than "ok", in any case, including null, is reported as a failed
				// reset.
				if (!TextUtils.isEmpty(result)
						&& result.equalsIgnoreCase("ok")) {
					Utilities.showAlertMessage(LoginActivity.this,
							R.string.password_reset_success);
				} else {
					Utilities.showAlertMessage(LoginActivity.this,
							R.string.password_reset_fail);
				}
			}
		}
	}
}
