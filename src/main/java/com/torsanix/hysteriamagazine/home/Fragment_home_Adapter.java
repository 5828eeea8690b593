/*
 * List adapter for the magazine catalogue. For each row it fills the title, tagline and short
 * description, and labels the button Free, a price or Open. It wires the button to a new
 * DownloadMagazineListener and loads the thumbnail through ImageLoader. When a row's extracted
 * index.html is found on external storage, getView also writes that magazine into the
 * downloaded-magazine database as UNZIPPED. Drawing the list therefore also registers files that
 * were found locally.
 */
package com.torsanix.hysteriamagazine.home;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsanix.hysteriamagazine.database.DownloadedMagazineDataSource;
import com.torsanix.hysteriamagazine.entity.Magazine;
import com.torsanix.hysteriamagazine.entity.User;
import com.torsanix.hysteriamagazine.utils.Display;
import com.torsanix.hysteriamagazine.utils.DownloadState;
import com.torsanix.hysteriamagazine.utils.ImageLoader;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

import java.io.File;
import java.util.List;

public class Fragment_home_Adapter extends ArrayAdapter<Magazine> {

	private LayoutInflater inflater;
	private DownloadedMagazineDataSource dataSource;
	private ImageLoader downloader;
	private Context context;
	private Activity activity;

	public Fragment_home_Adapter(Context context) {
		// The built-in layout id given to the superclass is never inflated, because getView
		// inflates magazine_list_item itself.
		super(context, android.R.layout.simple_list_item_2);
		this.context = context;
		this.activity = (Activity) context;
		inflater = LayoutInflater.from(context);
		dataSource = new DownloadedMagazineDataSource(context);
		downloader = new ImageLoader(context, R.drawable.no_image_placeholder);
	}

	/**
	 * Replaces the whole contents, and a null list leaves the adapter empty rather than throwing.
	 */
	public void setData(List<Magazine> result) {
		this.clear();
		if (result != null) {
			this.addAll(result);
		}

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is not reused.
		View row = inflater.inflate(R.layout.magazine_list_item, null);
		ImageView imgIcon = (ImageView) row.findViewById(R.id.contentimage);

		TextView txtTitle = (TextView) row.findViewById(R.id.magazine_title);
		TextView txtSubtitle = (TextView) row
				.findViewById(R.id.magazine_subtitle);
		TextView txtDescription = (TextView) row
				.findViewById(R.id.magazine_description);

		Button download = (Button) row.findViewById(R.id.download);
		// A focusable button inside a list row would take focus and stop the row itself from
		// receiving clicks, so focus is turned off.
		download.setFocusable(false);
		download.setFocusableInTouchMode(false);
		download.setId(position);
		DownloadMagazineListener downloadListener= new DownloadMagazineListener(getContext(),getItem(position));
		download.setOnClickListener(downloadListener);

		Magazine magazine = getItem(position);

		txtTitle.setText(magazine.getTitle());
		txtSubtitle.setText(magazine.getTagline());
		txtDescription.setText(magazine.getShort_description());

		float price = Float.parseFloat(magazine.getPrice());
		
		// A price of zero or less shows "Free", and any other price shows with a dollar prefix;
		// for example "2.5" gives "$ 2.5".
		if (price <= 0) {
			download.setText("Free");
		} else {
			download.setText("$ " + price);
		}

		try {
				String magPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + File.separator + Utilities.dirName + File.separator
						+ Utilities.unzipped + File.separator + magazine.getId()
						+ File.separator + "index.html";

				Log.e("magPath", ">" + magPath);

				File file = new File(magPath);

				// This runs on every redraw of the row, so insertRecord is called again each time
				// the row is shown while the file exists.
				if (file.exists()) {

					
					// If zip not downloaded in the application, but found
					// on the directory, then add token.
					if (magazine.getOwnerToken() == null || magazine.getOwnerToken().isEmpty())
						magazine.setOwnerToken(User.KEY_FREE);
						
					magazine.setDownloadState(DownloadState.UNZIPPED);
					dataSource.open();
					dataSource.insertRecord(magazine);
					dataSource.close();
					
					Log.e("exists", ">exists");
					download.setText("Open");
				}

		} catch (Exception e) {
			e.printStackTrace();
		}

		String thumbImagePath = magazine.getThumbUrl();

		if (!TextUtils.isEmpty(thumbImagePath)) {
			// The view is tagged with its URL before DisplayImage, which ties the view to the
			// image it should show. Both size arguments are the screen width in pixels.
			imgIcon.setTag("" + thumbImagePath);
			
			downloader.DisplayImage(thumbImagePath, activity,imgIcon ,Display.getWidthPixels(activity),Display.getWidthPixels(activity));
			
		} else {
			imgIcon.setImageResource(R.drawable.no_image_placeholder);
		}

		return row;
	}

}
