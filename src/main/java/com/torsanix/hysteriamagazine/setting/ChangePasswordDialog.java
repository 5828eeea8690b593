/*
 * Dialog that lets the signed-in user change their password. Tapping the button trims the three
 * fields and checks them in order, and the first check that fails shows its message. When all
 * checks pass, the old and new passwords are posted with the stored user token to the server's
 * change-password endpoint. The task reads the "result" field from the JSON reply. On "ok" the
 * dialog closes; otherwise the fields are cleared and a failure message is shown.
 */
package com.torsanix.hysteriamagazine.setting;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.torsanix.hysteriamagazine.entity.User;
import com.torsanix.hysteriamagazine.utils.ExecuteHttpRequest;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordDialog extends DialogFragment implements
		View.OnClickListener {
	EditText currentPassword;
	EditText newPassword;
	EditText reTypePassword;
	Button changePassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.changepasswd_dialog, container,
				false);
		currentPassword = (EditText) view
				.findViewById(R.id.changepassword_currentpassword);
		newPassword = (EditText) view
				.findViewById(R.id.changepassword_newpassword);
		reTypePassword = (EditText) view
				.findViewById(R.id.changepassword_retypepassword);
		changePassword = (Button) view
				.findViewById(R.id.changepassword_changepassword);
		changePassword.setOnClickListener(this);
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature must be requested before the dialog's content is set, which
		// DialogFragment does after this method returns.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changepassword_changepassword:
			String currentPwdString = currentPassword.getText().toString()
					.trim();
			String newPwdString = newPassword.getText().toString().trim();
			String reTypePwdString = reTypePassword.getText().toString().trim();
			// Checks run from top to bottom and only the first failure is reported. For example,
			// with current "a", new "b1" and retype "b2", none are empty, so the mismatch message
			// is shown.
			if (TextUtils.isEmpty(currentPwdString)) {
				Utilities
						.showAlertMessage(getActivity(), R.string.message_currentpwd);
			} else if (TextUtils.isEmpty(newPwdString)) {
				Utilities
						.showAlertMessage(getActivity(), R.string.message_newpwd);
			} else if (TextUtils.isEmpty(reTypePwdString)) {
				Utilities
						.showAlertMessage(getActivity(), R.string.message_retypepwd);
			} else if (!reTypePwdString.equals(newPwdString)) {
				Utilities.showAlertMessage(getActivity(),
						R.string.message_passwordnotmatch);
			} else {
				ChangePasswordAsync changePasswordAsync = new ChangePasswordAsync();
				// Form keys sent to the server: opwd for the current password, npwd for the new
				// one, and the token under Utilities.KEY_TOKEN.
				changePasswordAsync.addValue("opwd", currentPwdString);
				changePasswordAsync.addValue("npwd", newPwdString);
				changePasswordAsync.addValue(Utilities.KEY_TOKEN,
						User.getUserToken(getActivity()));
				changePasswordAsync.execute();
			}
			break;
		}
	}

	class ChangePasswordAsync extends AsyncTask<Void, Void, String> {
		ProgressDialog dialog;
		ArrayList<NameValuePair> nameValuePairs;

		public ChangePasswordAsync() {
			nameValuePairs = new ArrayList<NameValuePair>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.changepassword));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
		}

		public void addValue(String key, String value) {
			nameValuePairs.add(new BasicNameValuePair(key, value));
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String url = Utilities.serverURL
					+ "/changepassword";
			String response = ExecuteHttpRequest.executePostMethod(url,
					nameValuePairs);
			// A null or empty response, a body that is not JSON, or a body without the result key
			// all end in a null return.
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					String result=jsonObject.getString(Utilities.KEY_RESULT);
					return result;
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
				// "ok" is matched without regard to case, so "OK" also counts as success; any
				// other value, including null, takes the failure branch.
				if (!TextUtils.isEmpty(result) && result.equalsIgnoreCase("ok")) {
					Utilities
							.showAlertMessage(getActivity(),
									R.string.msg_password_change_success);
					dismiss();
				}else {
					// On failure, all three fields are emptied so the user has to type every
					// password again.
					currentPassword.setText("");
					newPassword.setText("");
					reTypePassword.setText("");
					Utilities
					.showAlertMessage(getActivity(),
							R.string.msg_password_change_fail);
				}

			}
		}

	}
}
