/*
 * Dialog that shows one magazine, identified by the id that Home_Fragment puts in its arguments.
 * onActivityCreated starts MagazineDetailsAsync, which calls back onMagazineDetails. That callback
 * stores the magazine, fills the gallery and creates the DownloadMagazineListener, and bindData
 * then fills the views. Tapping a gallery image opens ImageGalleryActivity on that position. A
 * successful REQUEST_LOGIN result tells the stored listener to start the download.
 */
package com.torsanix.hysteriamagazine.home;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsanix.hysteriamagazine.entity.Magazine;
import com.torsanix.hysteriamagazine.utils.Display;
import com.torsanix.hysteriamagazine.utils.ImageLoader;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

public class MagazineDetailDialogFragment extends DialogFragment implements MagazineDetailsAsync.MagazineDetail {
	public static String TAG = "MagazineDetailDialogFragment";
	private ImageView magazineIcon;
	private TextView title, subtitle, description, fullDetails;
	private Gallery gallery;
	private MagazineDetails_GalleryAdapter adapter;
	private Button status;
	private Magazine magazine;
	private ImageLoader downloader;
	private String magazineId;
	private DownloadMagazineListener listener;
	private MagazineDetailsAsync detailsAsync;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new MagazineDetails_GalleryAdapter(getActivity());
		// This is the only input the dialog needs, and it is used as the id parameter of the
		// details request.
		magazineId = getArguments().getString(Magazine.key_id);
		downloader = new ImageLoader(getActivity(), R.drawable.no_image_placeholder);	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A window feature must be requested before content is set on the window, which is why it
		// is requested here, before onCreateView's view is attached.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.windowAnimations =R.style.DialogAnimation;
		
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_magazinedeails, container, false);
		magazineIcon = (ImageView) view.findViewById(R.id.magazinedetails_icon);
		title = (TextView) view.findViewById(R.id.magazinedetails_title);
		subtitle = (TextView) view.findViewById(R.id.magazinedetails_subtitle);
		description = (TextView) view.findViewById(R.id.magazinedetails_description);
		fullDetails = (TextView) view.findViewById(R.id.magazinedetails_fulldetail);
		status = (Button) view.findViewById(R.id.magazinedetails_statusbtn);
		gallery = (Gallery) view.findViewById(R.id.magazinedetails_gallery);
		gallery.setOnItemClickListener(onItemClickListener);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		gallery.setAdapter(adapter);
		if (Utilities.isNetworkAvailable(getActivity())) {
			// Details are fetched only once per instance. If the view is rebuilt after the
			// magazine has arrived, bindData reuses it without a new request.
			if(magazine == null){
				// The dialog passes itself as the MagazineDetail callback that receives the parsed
				// result.
				detailsAsync = new MagazineDetailsAsync(getActivity(), this);
				detailsAsync.execute(magazineId);
			}else{
				bindData();
			}
		} else {
			Utilities.showAlertMessage(getActivity(), R.string.networkerror);
		}
	}
	
	// the details that are still loading are not shown on a screen that is gone
	@Override
	public void onDestroy() {
		if (detailsAsync != null) {
			detailsAsync.cancel(true);
		}
		super.onDestroy();
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			Bundle galleryBundle = new Bundle();
			// Gallery items exist only after onMagazineDetails has set magazine, so magazine is
			// set whenever an item can be clicked. The whole list is passed so the pager can swipe
			// through it.
			galleryBundle.putSerializable(Magazine.key_image_gallery, magazine.getGalleryList());
			galleryBundle.putInt("index", position);
			Intent galleryIntent = new Intent(getActivity(),ImageGalleryActivity.class);
			galleryIntent.putExtra("bundle", galleryBundle);
			startActivity(galleryIntent);
		}
	};

	@Override
	public void onMagazineDetails(Magazine result) {
		if(result != null){
			// The listener is created before bindData so the status button gets its click handler,
			// and onActivityResult can later use it to download.
			listener = new DownloadMagazineListener(getActivity(), result);
			magazine = result;
			adapter.setData(magazine.getGalleryList());
			bindData();
		}else{
			// A null result covers a failed request, a result field other than "ok", a missing
			// magazine object and a JSON error.
			Utilities.showAlertMessage(getActivity(), R.string.failtogetlist);
		}
	}
	
	private void bindData(){
		if(listener != null){
			status.setOnClickListener(listener);
		}
		// The price must be numeric text, because Float.parseFloat throws NumberFormatException
		// otherwise. For example, "0.00" shows "Free" and "2.99" shows "$ 2.99".
		if(Float.parseFloat(magazine.getPrice()) == 0) {
			status.setText("Free");	
		} else{
			status.setText("$ " + magazine.getPrice());
		}
		
		Log.e("magazine.getThumbUrl()", magazine.getThumbUrl() + "??");
		magazineIcon.setTag(magazine.getThumbUrl() + "");
		downloader.DisplayImage(magazine.getThumbUrl(), getActivity(),
				magazineIcon, Display.getWidthPixels(getActivity()), Display.getWidthPixels(getActivity()));
		title.setText(magazine.getTitle());
		subtitle.setText(magazine.getTagline());
		description.setText(magazine.getShort_description());
		// The long description is rendered as HTML only when present. Otherwise fullDetails keeps
		// whatever text the layout gives it.
		if(!TextUtils.isEmpty(magazine.getLongdescr())) {
			fullDetails.setText(Html.fromHtml(magazine.getLongdescr()));
		} 
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode){
			// After the login screen returns OK, the download is started through the listener
			// created in onMagazineDetails.
			case DownloadMagazineListener.REQUEST_LOGIN:
				listener.download();
				break;
			}
		}
	}
}
