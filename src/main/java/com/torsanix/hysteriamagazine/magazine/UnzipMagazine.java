/*
 * Unpacks a downloaded magazine zip on the IntentService worker thread and records each step in
 * the downloaded-magazine database. Each request carries the magazine as a serializable extra and
 * the zip path under ZIPFILEPATH. The state is stored as UNZIPPING, an indeterminate notification
 * is shown, and the archive is extracted under external storage. On failure the state becomes FAIL
 * and the zip is deleted. On success elements.css is generated, the state becomes UNZIPPED, the
 * index and thumbnail paths are stored, and the notification and zip are removed.
 */
package com.torsanix.hysteriamagazine.magazine;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.torsanix.hysteriamagazine.database.DownloadedMagazineDataSource;
import com.torsanix.hysteriamagazine.entity.Magazine;
import com.torsanix.hysteriamagazine.utils.Decompress;
import com.torsanix.hysteriamagazine.utils.DownloadState;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnzipMagazine extends IntentService {

	public static String ZIPFILEPATH = "ZIPFILEPATH";

	/**
	 * Assigned at the start of each request and read by updateMagazineState and
	 * updateMagazinePath, so those helpers can run only after it is set.
	 */
	private Magazine magazine;
	
	private String tag = "UnzipMagazine";

	public UnzipMagazine() {
		super("UnzipMagazine");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		magazine = (Magazine) intent.getSerializableExtra(Magazine.key_magazine);
		magazine.setDownloadState(DownloadState.UNZIPPING);
		updateMagazineState();
		
		String path = intent.getStringExtra(ZIPFILEPATH);
		// getId must return a numeric string, or parseInt throws; using it as the notification id
		// gives each magazine its own notification.
		int NOTIFICATION_ID = Integer.parseInt(magazine.getId());
		NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(magazine.getTitle())
			.setContentText("Download in progress")
			.setSmallIcon(R.drawable.ic_stat_av_download)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher));
		// A zero max with indeterminate set shows a moving bar, since extraction reports no
		// progress.
		mBuilder.setProgress(0, 0, true);
		// Issues the notification
		mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
		
		// All magazines unpack into one shared folder under the app directory, and each archive is
		// expected to hold a folder named by getMagazineFolderName.
		String location = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + Utilities.dirName + File.separator + Utilities.unzipped + File.separator;

		Decompress decompress = new Decompress(path, location);
		if (!decompress.unzip()) {
			// a broken zip: the magazine is not unpacked and may be downloaded again
			magazine.setDownloadState(DownloadState.FAIL);
			updateMagazineState();
			mNotifyManager.cancel(NOTIFICATION_ID);
			new File(path).delete();
			return;
		}
		
		// Errors inside createElementsCSS are only printed, so the magazine still ends as UNZIPPED
		// even when no CSS was written.
		this.createElementsCSS(location + magazine.getMagazineFolderName());
		
		magazine.setDownloadState(DownloadState.UNZIPPED);
		// The stored paths point at index.html and the first thumbnail image inside the unpacked
		// folder.
		magazine.setMagazinePath(location + magazine.getMagazineFolderName() + File.separator + "index.html");
		Log.v(tag, location + magazine.getMagazineFolderName() + File.separator + "index.html");
		magazine.setThumbImagePath(location + magazine.getMagazineFolderName() + File.separator + "assets" + File.separator + "images" + File.separator + "thumb" + File.separator + "0.png");
		Log.v(tag, location + magazine.getMagazineFolderName() + File.separator + "assets" + File.separator + "images" + File.separator + "thumb" + File.separator + "0.png");
		updateMagazinePath();
		
	    mNotifyManager.cancel(NOTIFICATION_ID);
	    
	    File file = new File(path);
	    
	    // The zip is removed only after the unpacked paths are in the database.
	    if(file.exists()){
	    	file.delete();
	    }
	    
	}
	
	// Scales the element sizes from the page size in elements.json to the stored screen size and writes them to elements.css
	private void createElementsCSS(String dir){
		final String key_pagesize = "pagesize";
		final String key_width = "width";
		final String key_height = "height";
		final String key_contents = "contents";
		final String key_id = "id";
		final String key_left = "left";
		final String key_top = "top";
		final String key_font_size = "fontsize";
		
		try {
			String line = Utilities.readJsonFile(dir + File.separator + "elements.json");
			JSONObject jsonObject = new JSONObject(line);
			JSONObject temp = jsonObject.getJSONObject(key_pagesize);
			int width_default = temp.getInt(key_width);
			int height_default = temp.getInt(key_height);
			
			float width_new = Utilities.getAppPreferences(this).getInt(Utilities.PREF_KEY_SCREEN_WIDTH, 0);
			float height_new = Utilities.getAppPreferences(this).getInt(Utilities.PREF_KEY_SCREEN_HEIGHT,0);
			
			Log.v(tag, "Width = " + width_new);
			Log.v(tag, "Height = " + height_new);
			
			// Width and height scale separately, while font sizes use the square root of the area
			// ratio. Example: a page of 1000x500 on a stored screen of 2000x2000 gives scaleX 2,
			// scaleY 4 and scalePixel sqrt(4000000/500000) ≈ 2.83, so fontsize 12 becomes about
			// 33.9px. With no stored screen size the default 0 makes every scaled value 0.
			float scaleX = width_new / width_default;
			float scaleY = height_new / height_default;
			float scalePixel = (float) Math.sqrt((width_new * height_new) / (width_default * height_default));
			
			Log.v(tag, "ScaleX = " + scaleX);
			Log.v(tag, "ScaleY = " + scaleY);
			
			JSONArray contents = jsonObject.getJSONArray(key_contents);
			
			StringBuilder stringBuilder = new StringBuilder();
			// Each entry becomes one rule whose selector is its id string. With the scales above,
			// id "#title" with width 100 and height 50 yields
			// "#title{width:200.0px;height:200.0px}". Width comes first with no separator, and
			// every later property is preceded by a semicolon.
			for(int i=0; i<contents.length(); i++){
				temp = contents.getJSONObject(i);
				stringBuilder.append(temp.getString(key_id));
				stringBuilder.append("{");
				if(temp.has(key_width)){
					stringBuilder.append("width:");
					stringBuilder.append((float) (temp.getDouble(key_width) * scaleX) + "px");
				}
				if(temp.has(key_height)){
					stringBuilder.append(";");
					stringBuilder.append("height:");
					stringBuilder.append((float) (temp.getDouble(key_height) * scaleY) + "px");
				}
				if(temp.has(key_font_size)){
					stringBuilder.append(";");
					stringBuilder.append("font-size:");
					stringBuilder.append(temp.getInt(key_font_size) * scalePixel + "px");
				}
				if(temp.has(key_top)){
					stringBuilder.append(";");
					stringBuilder.append("top:");
					stringBuilder.append((float) (temp.getDouble(key_top) * scaleY) + "px");
				}
				if(temp.has(key_left)){
					stringBuilder.append(";");
					stringBuilder.append("left:");
					stringBuilder.append((float) (temp.getDouble(key_left) * scaleX) + "px");
				}
				stringBuilder.append("}");
			}			
			
			String newContent = stringBuilder.toString();
			// Any earlier elements.css is overwritten, and close sits in finally so the stream is
			// released even when write fails.
			FileOutputStream outputStream = new FileOutputStream(dir + File.separator + "elements.css");
			try {
				outputStream.write(newContent.getBytes());
				outputStream.flush();
			} finally {
				outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void updateMagazineState(){
		DownloadedMagazineDataSource dataSource = new DownloadedMagazineDataSource(this);  
		dataSource.open();
		// The enum's ordinal is what gets stored, so reordering DownloadState changes the meaning
		// of saved rows.
		dataSource.updateMagazineDownloadState(magazine.getId(), magazine.getDownloadState().ordinal());
		dataSource.close();
	}
	
	private void updateMagazinePath(){
		DownloadedMagazineDataSource dataSource = new DownloadedMagazineDataSource(this);  
		dataSource.open();
		dataSource.updateMagazinePath(magazine.getId(), magazine.getMagazinePath(), magazine.getThumbImagePath());
		dataSource.close();
	}
}
