/*
 * Fetches one magazine from the server's "/getmagazine" endpoint by the id passed to execute. A
 * blocking progress dialog is shown while the request runs. The parsed Magazine, or null on any
 * failure, goes to the MagazineDetail callback given to the constructor.
 */
package com.torsanix.hysteriamagazine.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torsanix.hysteriamagazine.entity.Magazine;
import com.torsanix.hysteriamagazine.utils.ExecuteHttpRequest;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MagazineDetailsAsync extends AsyncTask<String, Void, Magazine>{
	private Context context;
	private ProgressDialog dialog;
	private MagazineDetail magazineDetail;

	public MagazineDetailsAsync(Context context, MagazineDetail magazineDetail){
		this.context = context;
		this.magazineDetail = magazineDetail;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.msg_wait));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}
	@Override
	protected Magazine doInBackground(String... params) {
		Magazine result = null;
		// Only params[0] is used, so execute must receive the id as its first argument. The id is
		// appended to the query string without encoding.
		String url = Utilities.serverURL + "/getmagazine?id=" + params[0];
		String response = ExecuteHttpRequest.executeGetMethod(url);
		if (!TextUtils.isEmpty(response)) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(response);
				// The response counts as valid only when the KEY_RESULT field equals "ok",
				// ignoring case. For example, "OK" passes, while "error" or a missing field
				// returns null.
				if (!jsonObject.has(Utilities.KEY_RESULT) || !jsonObject.getString(Utilities.KEY_RESULT).equalsIgnoreCase("ok")) {
					return null;
				}
				// A valid response without the magazine object still returns null.
				if (jsonObject.has(Magazine.key_magazine)) {
					result = Magazine.parseJsonObject(jsonObject.getJSONObject(Magazine.key_magazine));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	@Override
	protected void onPostExecute(Magazine result) {
		super.onPostExecute(result);
		// The callback runs only when the task was not cancelled, so a dialog that cancelled the
		// task in onDestroy never receives a result.
		if (!isCancelled()) {
			dialog.dismiss();
			if(magazineDetail != null){
				magazineDetail.onMagazineDetails(result);
			}
		}
	}
	
	/**
	 * Implemented by MagazineDetailDialogFragment. The result is null whenever the request or the
	 * parsing fails.
	 */
	public interface MagazineDetail{
		public void onMagazineDetails(Magazine result);
	}
}
