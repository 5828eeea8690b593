/*
 * Shows and edits the signed-in user's profile. On creation it loads the state list and runs
 * GetProfileInfoAsync. That task posts the stored token to the server's getprofile endpoint,
 * copies any returned user fields into stored values, and then fills the name, email and state
 * widgets from those stored values. The edit button validates the form and posts name, country,
 * email, state and token through EditProfileAsync. The change-password button opens
 * ChangePasswordDialog. Both tasks show a progress dialog the user cannot cancel, and their
 * onPostExecute dismisses it.
 */
package com.torsanix.hysteriamagazine.setting;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.torsanix.hysteriamagazine.entity.User;
import com.torsanix.hysteriamagazine.utils.ExecuteHttpRequest;
import com.torsanix.hysteriamagazine.utils.NetworkState;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends ActionBarActivity implements View.OnClickListener{

	EditText name, email;
	Button editProfile, changePassword;
	private Spinner countrySpinner, stateSpinner;
	/**
	 * Holds the same string array the state spinner is expected to list, so a position found here
	 * is used as the spinner position.
	 */
	private String[] states;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		getSupportActionBar().setTitle(R.string.myprofile);
		
		name = (EditText)this.findViewById(R.id.editprofile_name);
		email = (EditText)this.findViewById(R.id.editprofile_emailid);
		countrySpinner = (Spinner) this.findViewById(R.id.country); 	
		stateSpinner = (Spinner) this.findViewById(R.id.state); 
		editProfile = (Button)this.findViewById(R.id.editprofile_edit);
		changePassword = (Button)this.findViewById(R.id.editprofile_changepassword);
		editProfile.setOnClickListener(this);
		changePassword.setOnClickListener(this);
		
		// Must be loaded before the profile task runs, because that task's onPostExecute searches
		// this array.
		states = getResources().getStringArray(R.array.state);
		GetProfileInfoAsync profileInfoAsync = new GetProfileInfoAsync();
		// The token is the only parameter the profile request sends.
		profileInfoAsync.addValue(Utilities.KEY_TOKEN, User.getUserToken(ProfileActivity.this));
		profileInfoAsync.execute();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_profile, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		// Every click first checks connectivity; with no network only an alert appears, and no
		// dialog or request starts.
		if (!NetworkState.networkAvailable(this)) {
			Utilities.showAlertMessage(this, R.string.networkerror);
		}else{
			switch (v.getId()) {
			case R.id.editprofile_changepassword:
				
				ChangePasswordDialog dialog = new ChangePasswordDialog();
				dialog.show(getSupportFragmentManager(), "change password");
				
				break;

			case R.id.editprofile_edit:
				
				if (!NetworkState.networkAvailable(this)) {
					Utilities.showAlertMessage(this, R.string.networkerror);
				} else {

					String myName = name.getText().toString();
					String myEmail = email.getText().toString();
					String mycountry = (String) countrySpinner.getSelectedItem();
					String myState = (String) stateSpinner.getSelectedItem();

					// Checks run in the order name, email, state, country, and the first one that
					// fails shows its message and returns without sending anything.
					if (TextUtils.isEmpty(myName)) {
						Utilities.showAlertMessage(this,
								R.string.message_empty_name);
						return;
					} else if (TextUtils.isEmpty(myEmail)
							|| !android.util.Patterns.EMAIL_ADDRESS.matcher(
									myEmail).matches()) {
						Utilities.showAlertMessage(this,
								R.string.message_emailid);
						// An email that is empty or fails the platform EMAIL_ADDRESS pattern, such
						// as "name@", is cleared so the user retypes it.
						email.setText("");
						email.setFocusable(true);
						return;
					} else if (TextUtils.isEmpty(myState)) {
						Utilities.showAlertMessage(this,
								R.string.message_empty_state);
						return;
					} else if (TextUtils.isEmpty(mycountry)) {
						Utilities.showAlertMessage(this,
								R.string.message_empty_country);
						return;
					} else {
						// Each key is added once, so the POST body carries five pairs.
						EditProfileAsync editProfileAsync = new EditProfileAsync();
						editProfileAsync.addValue(Utilities.KEY_NAME, myName);
						editProfileAsync
								.addValue(Utilities.KEY_COUNTRY, mycountry);
						editProfileAsync
								.addValue(Utilities.KEY_EMAIL, myEmail);
						editProfileAsync.addValue(Utilities.KEY_STATE, myState);
						editProfileAsync.addValue(Utilities.KEY_TOKEN,
								User.getUserToken(ProfileActivity.this));
						editProfileAsync.execute();
					}
				}
			
				
			}

		}
	}
	/**
	 * Fetches the profile in the background, stores the returned fields, then fills the form from
	 * storage on the UI thread; addValue must be called before execute.
	 */
	class GetProfileInfoAsync extends AsyncTask<Void, Void, String> {
		ProgressDialog dialog;
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		public GetProfileInfoAsync() {

		}

		public void addValue(String key, String value) {
			nameValuePairs.add(new BasicNameValuePair(key, value));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(ProfileActivity.this);
			dialog.setMessage(getString(R.string.msg_wait));
			// The dialog cannot be dismissed by the user, so it stays up until onPostExecute.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String response = null;
			String url = Utilities.serverURL + "/getprofile";
			response = ExecuteHttpRequest.executePostMethod(url, nameValuePairs);
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// A result field other than "ok" (ignoring case) stops before anything is
					// stored; a missing result field is treated as success.
					if(jsonObject.has(Utilities.KEY_RESULT)
							&& !jsonObject.getString(Utilities.KEY_RESULT).equalsIgnoreCase("ok")){
						return null;
					}
					// Only fields present in the user object overwrite stored values, so absent
					// fields keep whatever was stored before.
					if(jsonObject.has("user")){
						JSONObject userJsonObject = jsonObject.getJSONObject("user");
						
						if(userJsonObject.has(Utilities.KEY_ID))
							Utilities.storeValue(ProfileActivity.this, Utilities.KEY_ID, userJsonObject.getString(Utilities.KEY_ID));
						
						if(userJsonObject.has(Utilities.KEY_COUNTRY))
							Utilities.storeValue(ProfileActivity.this, Utilities.KEY_COUNTRY, userJsonObject.getString(Utilities.KEY_COUNTRY));
						
						if(userJsonObject.has(Utilities.KEY_EMAIL))
							Utilities.storeValue(ProfileActivity.this, Utilities.KEY_EMAIL, userJsonObject.getString(Utilities.KEY_EMAIL));
						
						if(userJsonObject.has(Utilities.KEY_NAME))
							Utilities.storeValue(ProfileActivity.this, Utilities.KEY_NAME, userJsonObject.getString(Utilities.KEY_NAME));
						
						if(userJsonObject.has(Utilities.KEY_STATE))
							Utilities.storeValue(ProfileActivity.this, Utilities.KEY_STATE, userJsonObject.getString(Utilities.KEY_STATE));
					}
				
				} catch (JSONException e) {

					// A parse failure is printed and leaves the stored values as they were.
					e.printStackTrace();
				}
			}
			// Returns null on every path, so onPostExecute always takes the branch that fills the
			// form.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A cancelled task returns before dismissing the dialog or touching the views.
			if (isCancelled())
				return;
			dialog.dismiss();
			if(TextUtils.isEmpty(result)){
				// Fill the form from the stored profile values
				name.setText(User.getUserName(ProfileActivity.this));
				email.setText(User.getEmailId(ProfileActivity.this));
				// Finds the position of the stored state, ignoring case; for example, states
				// {"Goa", "Kerala"} and stored "kerala" give index 1, and with no match the index
				// ends at states.length.
				int index = 0;
				String myState = User.getState(ProfileActivity.this);
				for(String state_temp : states){
					if(state_temp.equalsIgnoreCase(myState)){
						break;
					}
					index++;
				}
				// Any exception thrown by setSelection is caught and ignored.
				try{
					stateSpinner.setSelection(index, true);
				}catch(Exception e){
					
				}
				
			}
		}

	}

	/**
	 * Posts the collected pairs to updateprofile and passes the server's result string to
	 * onPostExecute, or null when the response is empty, unparseable or has no result field.
	 */
	class EditProfileAsync extends AsyncTask<Void, Void, String> {
		ProgressDialog dialog;
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		public EditProfileAsync() {

		}

		public void addValue(String key, String value) {
			nameValuePairs.add(new BasicNameValuePair(key, value));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(ProfileActivity.this);
			dialog.setMessage(getString(R.string.updateingprofile));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String response = null;
			String url = Utilities.serverURL + "/updateprofile";
			response = ExecuteHttpRequest.executePostMethod(url, nameValuePairs);
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if(jsonObject.has(Utilities.KEY_RESULT))
						return jsonObject.getString(Utilities.KEY_RESULT);
				
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (isCancelled())
				return;
			dialog.dismiss();
			
			// Only a result equal to "ok" (ignoring case) counts as success; null, empty or any
			// other value shows the failure message.
			if(!TextUtils.isEmpty(result) && result.equalsIgnoreCase("ok")){
				Utilities.showAlertMessage(ProfileActivity.this, R.string.msg_profileUpdated);
			}else{
				Utilities.showAlertMessage(ProfileActivity.this, R.string.msg_profile_update_fail);
			}
		}

	}
	
	

}
