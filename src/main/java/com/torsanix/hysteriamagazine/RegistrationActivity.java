/*
 * Collects a name, email, password with confirmation, and a state and country choice, checks them
 * in order when Register is tapped, and then posts them to the server's registration endpoint on a
 * background task. The first failing check shows an alert and stops without sending anything. The
 * inner task shows a progress dialog that cannot be dismissed, sends the collected name-value
 * pairs, and reads the result field of the JSON reply. Back on the UI thread, "ok" (any case)
 * opens a dialog that closes the activity; another result clears the email field; an empty or
 * unreadable reply shows a server error.
 */
package com.torsanix.hysteriamagazine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.torsanix.hysteriamagazine.utils.ExecuteHttpRequest;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends ActionBarActivity implements View.OnClickListener {

	private String tag = "RegistrationActivity";
	Spinner stateSpinner, countrySpinner;
	EditText nameEditText, emailEditText, passwordEditText, confirmEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		getSupportActionBar().hide();

		nameEditText = (EditText) findViewById(R.id.name);
		emailEditText = (EditText) findViewById(R.id.emailid);
		passwordEditText = (EditText) findViewById(R.id.password);
		confirmEditText = (EditText) findViewById(R.id.confirm_password);

		countrySpinner = (Spinner) findViewById(R.id.country);
		stateSpinner = (Spinner) findViewById(R.id.state);

		// Only the Register button is wired to this listener, so onClick's default branch ignores
		// any other view id.
		findViewById(R.id.Register).setOnClickListener(this);

		getIntent();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.registration, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			flag = true;
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}

		return flag;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.Register:
			String name = nameEditText.getText().toString();
			// Each failed check uses break to leave the switch, so no later check runs and no task
			// is created.
			if (TextUtils.isEmpty(name)) {
				Utilities.showAlertMessage(this, R.string.invalid_name);
				break;
			}
			String email = emailEditText.getText().toString();
			if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				Utilities.showAlertMessage(this, R.string.message_emailid);
				break;
			}
			String password = passwordEditText.getText().toString();
			if (TextUtils.isEmpty(password)) {
				Utilities.showAlertMessage(this, R.string.password_empty);
				break;
			}
			String confirm_password = confirmEditText.getText().toString();
			// The comparison is exact and case-sensitive. On a mismatch both fields are cleared,
			// so the user types the password twice again.
			if (TextUtils.isEmpty(confirm_password) || !confirm_password.equals(password)) {
				Utilities.showAlertMessage(this, R.string.password_mismatch);
				passwordEditText.setText("");
				confirmEditText.setText("");
				break;
			}
			// The spinner items are cast to String, so both spinner adapters must supply String
			// items.
			String state = (String) stateSpinner.getSelectedItem();
			String country = (String) countrySpinner.getSelectedItem();

			// A new task is made on each tap because an AsyncTask instance can be executed only
			// once. Pairs must be added before execute() so that doInBackground sees them, and
			// they are sent in the order added.
			RegistareAsync registareAsync = new RegistareAsync();
			registareAsync.addValue(Utilities.KEY_NAME, name);
			registareAsync.addValue(Utilities.KEY_EMAIL, email);
			registareAsync.addValue(Utilities.KEY_PASSWORD, password);
			registareAsync.addValue(Utilities.KEY_STATE, state);
			registareAsync.addValue(Utilities.KEY_COUNTRY, country);
			registareAsync.execute();

			break;

		default:
			break;

		}

	}

	private void accountCreatedDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_registration);
		builder.setMessage(R.string.account_created_message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Tapping Ok closes the registration screen as well as the dialog.
				finish();
				dialog.dismiss();
			}

		});

		builder.create().show();

	}

	class RegistareAsync extends AsyncTask<Void, Void, String> {

		/**
		 * Filled on the UI thread by addValue before execute() and read only in doInBackground.
		 */
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(RegistrationActivity.this);
			dialog.setMessage(getString(R.string.creating_new_account));
			// With both flags false, the user cannot dismiss the dialog while the request runs;
			// only onPostExecute dismisses it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected String doInBackground(Void... params) {

			// The endpoint is the configured server URL followed by "/registration".
			String url = Utilities.serverURL + "/" + "registration";
			String jsonResponse = ExecuteHttpRequest.executePostMethod(url, nameValuePairs);
			// An empty reply, a reply that is not JSON, or one without the result key (getString
			// throws) all end at return null, which onPostExecute reports as a server error.
			if (!TextUtils.isEmpty(jsonResponse)) {

				try {
					JSONObject jsonObject = new JSONObject(jsonResponse);
					return jsonObject.getString(Utilities.KEY_RESULT);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return null;
		}

		public void addValue(String key, String value) {

			nameValuePairs.add(new BasicNameValuePair(key, value));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				dialog.dismiss();

				if (!TextUtils.isEmpty(result)) {

					// Any other non-empty result counts as a failed creation, and the email field
					// is cleared for a new entry.
					if (result.equalsIgnoreCase("ok"))
						accountCreatedDialog();
					else {
						Utilities.showAlertMessage(RegistrationActivity.this, R.string.account_creation_fail);
						emailEditText.setText("");
					}

				} else {
					Utilities.showAlertMessage(RegistrationActivity.this, R.string.server_error);

				}

			}
		}

	}

}
