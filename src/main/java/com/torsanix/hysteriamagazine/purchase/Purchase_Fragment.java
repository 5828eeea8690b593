/*
 * Shows the magazines the signed-in user has purchased in a grid and opens one for reading when
 * tapped. When the host activity is created, the fragment attaches the adapter and starts a local
 * database load of the purchases. If a user token is stored, it also sends a restore request to
 * the server. A tap stores the chosen magazine's path as the last-read value and then notifies the
 * host activity through the ReadMagazine callback it captured on attach.
 */
package com.torsanix.hysteriamagazine.purchase;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.torsanix.hysteriamagazine.ReadMagazine;
import com.torsanix.hysteriamagazine.database.DownloadedMagazineDataSource;
import com.torsanix.hysteriamagazine.entity.Magazine;
import com.torsanix.hysteriamagazine.entity.User;
import com.torsanix.hysteriamagazine.utils.ExecuteHttpRequest;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Purchase_Fragment extends Fragment implements AdapterView.OnItemClickListener{
	GridView gridView;
	public static String TAG = "Purchase";
	Purchase_Fragment_Adapter adapter;
	/**
	 * Host activity cast to ReadMagazine in onAttach and used to report a selected magazine.
	 */
	ReadMagazine readMagazine;
	
	 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that is not a ReadMagazine is rejected at once, with a message naming the
		// activity, instead of failing later on a tap.
		try {
			readMagazine = (ReadMagazine) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ReadMagazine Listener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets an interim title; onActivityCreated later replaces it with the title_purchase
		// string.
		getActivity().getActionBar().setTitle(TAG);
		// The adapter is created here, before any view exists, so it is ready when
		// onActivityCreated binds it to the grid.
		adapter = new Purchase_Fragment_Adapter(getActivity(),getActivity());
	}

	/**
	 * on create view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_purchase, container,
				false);
		gridView = (GridView) view
				.findViewById(R.id.fragment_purchase_gridView);
		gridView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getActionBar().setTitle(R.string.title_purchase);
		gridView.setAdapter(adapter);
		 // The purchase list loads in every case, but the restore request is sent only when a
		 // token is stored, because the token is its only parameter.
		 new PurchaseAsync().execute();
		String token = User.getUserToken(getActivity());
		if (token != null) {
			RestoreAsync restoreAsync = new RestoreAsync();
			restoreAsync.addValue(Utilities.KEY_TOKEN, token);
			restoreAsync.execute();
		}
	}

	/**
	 * on start
	 */
	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The path is stored before the host is notified, so it is already saved when
		// onMagazineSelected runs.
		Utilities.storeValue(getActivity(),
				Utilities.PREF_KEY_LAST_READ,
				adapter.getItem(position).getMagazinePath());
		readMagazine
				.onMagazineSelected();
	}
	
	
	/**
	 * Reads the purchased magazines for the current token on a worker thread and hands them to the
	 * adapter on the UI thread.
	 */
	class PurchaseAsync extends AsyncTask<Void, Void, List<Magazine>>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog=new ProgressDialog(getActivity());
			  dialog.setMessage(getString(R.string.gettingmagazinelist));
			  dialog.setCanceledOnTouchOutside(false);
			     // The user cannot dismiss the progress dialog; only onPostExecute closes it.
			     dialog.setCancelable(false);
			dialog.show();
		}
		@Override
		protected List<Magazine> doInBackground(Void... params) {
			DownloadedMagazineDataSource dataSource = new DownloadedMagazineDataSource(getActivity());
			dataSource.open();
			List<Magazine> magazine= dataSource.getPurchasedMagaZine(User.getUserToken(getActivity())) ;
			// The data source is opened and closed within this one call, so no connection outlives
			// the task.
			dataSource.close();
			 return magazine;
		}
		
		@Override
		protected void onPostExecute(List<Magazine> result) {
			super.onPostExecute(result);
			if(!isCancelled()){
				dialog.dismiss();
				// A null result leaves the grid as it was and shows an alert instead.
				if(result!=null){
					adapter.setData(result);
				}else {
					Utilities.showAlertMessage(getActivity(),
							"No Magazine available in this device");
				}
			}
		}
		
	}
	
	
	//restore
	
	
	class RestoreAsync extends AsyncTask<Void, Void, List<Magazine>>{
		ProgressDialog dialog;
		ArrayList<NameValuePair> nameValuePairs;
		public RestoreAsync() {
			nameValuePairs=new ArrayList<NameValuePair>();
		}
		/**
		 * Must be called before execute so the pair is part of the posted form data.
		 */
		public void addValue(String key, String value){
			nameValuePairs.add(new BasicNameValuePair(key, value));
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog=new ProgressDialog(getActivity());
			  dialog.setMessage(getString(R.string.msg_wait));
			  dialog.setCanceledOnTouchOutside(false);
			     dialog.setCancelable(false);
			dialog.show();
		}
		@Override
		protected List<Magazine> doInBackground(Void... params) {
			String url = Utilities.serverURL
					+ "/restore";
			// the server response is not evaluated
			ExecuteHttpRequest.executePostMethod(url, nameValuePairs);
			
			// Because this always returns null, onPostExecute shows the "nothing to restore" alert
			// after every request.
			return null;
		}
		
		@Override
		protected void onPostExecute(List<Magazine> result) {
			super.onPostExecute(result);
			if(!isCancelled()){
				dialog.dismiss();
				if(result==null){
					Utilities.showAlertMessage(getActivity(),
							"There is no magazine available to restore.");
				}
			}
		}
		
	}
}
