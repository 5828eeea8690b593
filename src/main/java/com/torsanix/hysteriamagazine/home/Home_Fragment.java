/*
 * Shows the home screen: a banner image above a grid of magazines fetched from the server's
 * "/magazines" endpoint. The grid adapter is created once in onCreate and attached to the grid in
 * onActivityCreated. The list is fetched only while the adapter is empty, so a view rebuilt after
 * returning from a detail screen reuses the loaded data. MagazineAsync parses the response on a
 * background thread and stores the first subscription issue in subscriptionMagazine; onPostExecute
 * then draws that issue's large image in the banner and gives the remaining issues to the grid.
 * Tapping a grid item passes that magazine's id to a detail screen.
 */
package com.torsanix.hysteriamagazine.home;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.torsanix.hysteriamagazine.entity.Magazine;
import com.torsanix.hysteriamagazine.utils.Display;
import com.torsanix.hysteriamagazine.utils.ExecuteHttpRequest;
import com.torsanix.hysteriamagazine.utils.ImageLoader;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

import java.util.List;

import org.json.JSONException;

public class Home_Fragment extends Fragment implements View.OnClickListener {
	public static String TAG = "Home";
	String title, sub_title, description;
	GridView gridView;
	private ImageView subscriptionImageView;
	Fragment_home_Adapter adapter;
	private Magazine subscriptionMagazine;

	public Home_Fragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getActionBar().setTitle(TAG);
		title = getResources().getString(R.string.mag_title);
		sub_title = getResources().getString(R.string.mag_subtitle);
		description = getResources().getString(R.string.mag_description);

		// The adapter is created here rather than in onCreateView, so it and its data outlive the
		// fragment's view and are reattached each time onActivityCreated runs.
		adapter = new Fragment_home_Adapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		subscriptionImageView = (ImageView) view
				.findViewById(R.id.subscription);
		subscriptionImageView.setImageResource(R.drawable.banner_home);

		gridView = (GridView) view.findViewById(R.id.gridview);
		gridView.setOnItemClickListener(itemClickListener);
		subscriptionImageView.setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This replaces the "Home" title set in onCreate, so the action bar shows
		// R.string.title_home once the view exists.
		getActivity().getActionBar().setTitle(R.string.title_home);

		gridView.setAdapter(adapter);
		// On first display the count is 0 and a fetch starts. After coming back from a detail
		// fragment the count is above 0, so the grid is refilled without a network call.
		if (adapter.getCount() < 1) {
			getMagazineList();
		}
		// This redraws the banner from a subscription issue kept by an earlier fetch when the view
		// is rebuilt. On first display the field is still null, and onPostExecute draws the banner
		// instead.
		if(subscriptionMagazine != null){
			ImageLoader imageLoader = new ImageLoader(getActivity(), R.drawable.banner_home);
			// Concatenating "" makes the tag a String even when the URL is null, in which case the
			// tag is the text "null".
			subscriptionImageView.setTag(subscriptionMagazine.getLargeImageUrl()+ "");	
			imageLoader.DisplayImage(subscriptionMagazine.getLargeImageUrl(),
					getActivity(), subscriptionImageView,
					Display.getWidthPixels(getActivity()),
					Display.getHeightPixels(getActivity()));
		}
	}
	
	public void getMagazineList() {
		// Without a network an alert is shown and the grid stays empty. The count check in
		// onActivityCreated then retries the fetch the next time the view is created.
		if (Utilities.isNetworkAvailable(getActivity())) {
			new MagazineAsync().execute();
		} else {
			Utilities.showAlertMessage(getActivity(), R.string.networkerror);
		}
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			Bundle magazineBundle = new Bundle();
			// The detail screens read this id back from their arguments under Magazine.key_id and
			// fetch the full magazine themselves.
			magazineBundle.putString(Magazine.key_id, adapter
					.getItem(position).getId());
			// Tablets get a floating dialog over the grid. Other devices replace content_frame
			// with a full-screen detail fragment.
			if (Utilities.isTablet(getActivity())) {
				MagazineDetailDialogFragment mdfFragment = new MagazineDetailDialogFragment();
					mdfFragment.setArguments(magazineBundle);
					mdfFragment.show(getActivity().getFragmentManager(), MagazineDetailDialogFragment.TAG);
			}else{
				MagazineDetails_Fragment mdfFragment = new MagazineDetails_Fragment();
				FragmentManager fragmentManager = getActivity().getFragmentManager();
				mdfFragment.setArguments(magazineBundle);
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// Adding to the back stack lets Back pop the detail fragment and rebuild this one,
				// which reuses the retained adapter instead of fetching again.
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.setCustomAnimations(R.animator.top_to_bottom_fragment,
						android.R.animator.fade_out);
				fragmentTransaction.replace(R.id.content_frame, mdfFragment,
						MagazineDetails_Fragment.TAG).commit();
			}

		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "onActivityResult");
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			default:
				break;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.subscription:
			break;
		}
	}

	/**
	 * Inner class, so it reads and writes the fragment's adapter, banner view and
	 * subscriptionMagazine directly.
	 */
	class MagazineAsync extends AsyncTask<Void, Void, List<Magazine>> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.gettingmagazinelist));
			dialog.setCanceledOnTouchOutside(false);
			// The dialog cannot be dismissed by the user, so the screen stays blocked until
			// onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected List<Magazine> doInBackground(Void... params) {
			String url = Utilities.serverURL + "/magazines";
			String response = ExecuteHttpRequest.executeGetMethod(url);
			// An empty or null response skips parsing and returns null, which onPostExecute
			// reports with the failtogetlist alert.
			if (!TextUtils.isEmpty(response)){
				try {
					List<Magazine> list = Magazine.parseJsonArray(response);
					// The first subscription issue goes to the banner instead of the grid
					int subsIndex = -1;
					// Example: for issues [A(no), B(yes), C(yes)], B becomes subscriptionMagazine
					// and the grid receives [A, C]. C stays in the grid because the loop stops at
					// the first match.
					for(int i =0; i < list.size(); i++) {
						if (list.get(i).getSubscription().equalsIgnoreCase(Utilities.value_yes)) {
							subscriptionMagazine = list.get(i);
							subsIndex = i;
							break;
						}
					}
					if (subsIndex >= 0) {
						// The issue is removed by index after the search has ended, so the loop
						// never iterates over a list that is shrinking.
						list.remove(subsIndex);
					}
					return list;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Magazine> result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				dialog.dismiss();
				// The banner is drawn before the grid is filled. If no subscription issue was
				// found, it keeps the banner_home drawable set in onCreateView.
				if(subscriptionMagazine != null){
					ImageLoader imageLoader = new ImageLoader(getActivity(), R.drawable.banner_home);
					subscriptionImageView.setTag(subscriptionMagazine.getLargeImageUrl() + "");	
					imageLoader.DisplayImage(subscriptionMagazine.getLargeImageUrl(),
							getActivity(), subscriptionImageView,
							Display.getWidthPixels(getActivity()),
							Display.getHeightPixels(getActivity()));
				}
				// A null result covers both an empty response and a JSON parse error, and the grid
				// keeps its previous contents.
				if (result != null) {
					adapter.setData(result);
				}else{
					Utilities.showAlertMessage(getActivity(), R.string.failtogetlist);
				}
				
			}
		}
	}
}
