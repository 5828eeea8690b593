/*
 * Handles the download button of a magazine row. When the unzipped index.html of the magazine
 * already exists on external storage, the button opens it in a Magazine_Fragment. Otherwise it
 * starts a free download or an in-app purchase, blocked while MainScreenTab.isDownloadRunning is
 * true. A confirmed download runs GetMagUrlAsync, which posts the request, stores the returned zip
 * URL and owner token on the shared Magazine and inserts a database record. After that the
 * DownloadMagazine service is started with the Magazine as an extra.
 */
package com.torsanix.hysteriamagazine.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.torsanix.hysteriamagazine.MainScreenTab;
import com.torsanix.hysteriamagazine.database.DownloadedMagazineDataSource;
import com.torsanix.hysteriamagazine.entity.Magazine;
import com.torsanix.hysteriamagazine.entity.User;
import com.torsanix.hysteriamagazine.magazine.DownloadMagazine;
import com.torsanix.hysteriamagazine.magazine.Magazine_Fragment;
import com.torsanix.hysteriamagazine.utils.DownloadState;
import com.torsanix.hysteriamagazine.utils.ExecuteHttpRequest;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMagazineListener implements View.OnClickListener {

	private String TAG = "DownloadMagazineListener";

	/**
	 * Public request code for starting a login screen; it is not used inside this listener.
	 */
	public static final int REQUEST_LOGIN = 3;

	Magazine magazine;
	Context context;
	String deviceId;
	int width;
	int height;

	private ProgressDialog progressDialog;

	/**
	 * The context must be an Activity, because both the display size lookup and the fragment
	 * transaction cast it. The value of purchaseMag also needs it to be a MainScreenTab.
	 */
	public DownloadMagazineListener(Context context, Magazine mag) {
		magazine = mag;
		this.context = context;

		// The device identifier and screen size read here are sent later as the device, dwidth and
		// dheight parameters of the download request.
		deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();

		width = display.getWidth(); // deprecated
		height = display.getHeight(); // deprecated

	}

	public void onClick(View v) {
		// Expected layout: external storage root / Utilities.dirName / Utilities.unzipped /
		// magazine id / index.html. The adapter checks the same path, so both must change
		// together.
		String magPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + Utilities.dirName + File.separator
				+ Utilities.unzipped + File.separator + magazine.getId()
				+ File.separator + "index.html";

		Log.e("magPath", ">" + magPath);

		File file = new File(magPath);

		// An existing index.html means the issue is already downloaded and extracted, so it opens
		// at once with no network or payment step.
		if (file.exists()) {

			Log.e("exists", ">exists");
			Bundle bundle = new Bundle();
			bundle.putString("path", magPath);

			Magazine_Fragment mag_Fragment = new Magazine_Fragment();

			FragmentManager fmanager = ((Activity) context).getFragmentManager();

			mag_Fragment.setArguments(bundle);
			FragmentTransaction fTransaction = fmanager.beginTransaction();
			// Adding to the back stack lets Back return to the list instead of leaving the
			// activity.
			fTransaction.addToBackStack("abc");
			fTransaction.setCustomAnimations(R.animator.top_to_bottom_fragment,
					android.R.animator.fade_out);
			fTransaction.replace(R.id.content_frame, mag_Fragment,
					MagazineDetails_Fragment.TAG).commit();
		} else {
			if (Utilities.isNetworkAvailable(context)) {

				// A price that is missing or not numeric stays 0 and the magazine is treated as
				// free. For example "2.99" goes to purchaseMag(2.99), while null or "abc" shows
				// the free dialog.
				float price = 0;
				try {
					price = Float.parseFloat(magazine.getPrice());
				} catch (Exception e) {
				}

				try {
					// Only one download at a time: while the shared flag in MainScreenTab is set,
					// only an information dialog is shown.
					if (MainScreenTab.isDownloadRunning) {

						AlertDialog.Builder altBuilder = new AlertDialog.Builder(
								context);
						altBuilder.setTitle("Hysteria");
						altBuilder
								.setMessage("Magazine download in progress");
						altBuilder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						altBuilder.create().show();

					} else if (price == 0) {

						AlertDialog.Builder altBuilder = new AlertDialog.Builder(
								context);
						altBuilder.setTitle(magazine.getTitle() + " - "
								+ User.KEY_FREE);
						altBuilder
								.setMessage("Click Yes to download this magazine");
						altBuilder.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										download();
										dialog.dismiss();
									}
								});
						altBuilder.setNegativeButton("No",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						altBuilder.create().show();

					} else {

						purchaseMag(price);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Utilities
						.showAlertMessage(context, R.string.networkerror);
			}
		}

	}

	/**
	 * Shows the price in the title, for example "Title - $ 2.99". On Yes it hands this listener
	 * and the lower-cased SKU to MainScreenTab.inAppPurchase, which is expected to call download()
	 * after a successful purchase.
	 */
	public void purchaseMag(final float price) {

		AlertDialog.Builder altBuilder = new AlertDialog.Builder(context);
		altBuilder.setTitle(magazine.getTitle() + " - " + "$ " + price);
		altBuilder.setMessage("Click Yes to purchase this magazine");
		altBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						MainScreenTab activity = (MainScreenTab) context;
						activity.inAppPurchase(
								DownloadMagazineListener.this,
								magazine.getSku().toLowerCase());

						dialog.dismiss();

					}
				});
		altBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		altBuilder.create().show();

	}

	/**
	 * Marks the magazine INQUEUE before the request, then builds every POST parameter before
	 * execute(). The pairs list must be complete when doInBackground reads it on the worker
	 * thread.
	 */
	public void download() {

		// queue the magazine and request its download url
		float price = 0;
		try {
			price = Float.parseFloat(magazine.getPrice());
		} catch (Exception e) {
		}

		magazine.setDownloadState(DownloadState.INQUEUE);
		GetMagUrlAsync getMagUrlAsync = new GetMagUrlAsync();
		getMagUrlAsync.addValue("mid", magazine.getId());
		getMagUrlAsync.addValue("device", deviceId);
		getMagUrlAsync.addValue("dwidth", String.valueOf(width));
		getMagUrlAsync.addValue("dheight", String.valueOf(height));

		// With no stored token the request carries "0" as the token value.
		if (TextUtils.isEmpty(User.getUserToken(context)))
			getMagUrlAsync.addValue(Utilities.KEY_TOKEN, "0");
		else
			getMagUrlAsync.addValue(Utilities.KEY_TOKEN, User.getUserToken(context));
		getMagUrlAsync.addValue(Magazine.key_sku, magazine.getSku());
		// Always sends a payment status of success, for free and for purchased magazines alike.
		getMagUrlAsync.addValue("paymentstatus", "success");
		getMagUrlAsync.execute(price);

	}

	class GetMagUrlAsync extends AsyncTask<Float, Void, Long> {

		/**
		 * POST parameters filled by addValue on the UI thread before execute(), and read by
		 * doInBackground afterwards.
		 */
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		public void addValue(String key, String value) {
			nameValuePairs.add(new BasicNameValuePair(key, value));
		}

		ProgressDialog dialog;


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				dialog = new ProgressDialog(context);
				dialog.setMessage(context.getString(R.string.msg_wait));
				// The dialog cannot be dismissed by the user, so the list stays blocked until
				// onPostExecute dismisses it.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		@Override
		protected Long doInBackground(Float... param) {

			// Create the request depending on user or free content
			String url;
			// The endpoint depends only on whether a user token is stored: none selects
			// /getmagazinePDF, and any token selects /purchase.
			if (TextUtils.isEmpty(User.getUserToken(context))) {
				// Free
				url = Utilities.serverURL + "/getmagazinePDF";
			} else {
				url = Utilities.serverURL + "/purchase";
			}

			String response = ExecuteHttpRequest.executePostMethod(url,
					nameValuePairs);

			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject jsonObject = new JSONObject(response);

					// Only a response whose result entry equals "ok" in any letter case counts as
					// success. An empty response, a different result or malformed JSON all fall
					// through to -1.
					if (jsonObject.has(Utilities.KEY_RESULT)
							&& jsonObject.getString(Utilities.KEY_RESULT)
									.equalsIgnoreCase("ok")) {

						// Sets zipfileUrl and ownerToken on the shared Magazine before
						// insertRecord, so the stored row and the object later sent to the service
						// both carry them.
						magazine.setZipfileUrl(jsonObject.getString("zipfile"));
						magazine.setOwnerToken(TextUtils.isEmpty(User.getUserToken(context)) ? User.KEY_FREE : User.getUserToken(context));

						DownloadedMagazineDataSource dataSource = new DownloadedMagazineDataSource(
								context);
						dataSource.open();
						long id = dataSource.insertRecord(magazine);
						dataSource.close();

						return id;

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			return Long.valueOf(-1);
		}

		@Override
		protected void onPostExecute(Long result) {

			super.onPostExecute(result);

			// After a cancel, the method returns before touching the progress dialog or starting
			// the service.
			if (isCancelled()) {
				return;
			}
			
			dialog.dismiss();
			
			// Any non-negative row id from insertRecord counts as success. The Magazine, with its
			// zip URL set, is serialized into the service Intent under key_magazine.
			if (result > -1) {

				Intent intent = new Intent(context, DownloadMagazine.class);

				intent.putExtra(Magazine.key_magazine, magazine);

				context.startService(intent);

				AlertDialog.Builder altBuilder = new AlertDialog.Builder(
						context);
				altBuilder.setMessage(R.string.added_download);
				altBuilder.setNeutralButton("Ok", null);
				altBuilder.create().show();

			} else {
				Utilities.showAlertMessage(context, R.string.msg_download_fail);
			}
		}
	}

}
