package com.torsanix.hysteriamagazine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.torsanix.hysteriamagazine.database.DownloadedMagazineDataSource;
import com.torsanix.hysteriamagazine.entity.Magazine;
import com.torsanix.hysteriamagazine.magazine.UnzipMagazine;
import com.torsanix.hysteriamagazine.utils.DownloadState;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * This Service will download zip file of corresponding magazine.
 * Once download of file is complete, it will start {@link UnzipMagazine} to unzip
 * a magazine.
 */
public class DownloadService extends Service{

	private String TAG = "DownloadMagazine";
	public Magazine magazine;
	
	NotificationCompat.Builder mBuilder;
	NotificationManager manager;
	int NOTIFICATION_ID = 0;
	DownloadedMagazineDataSource dataSource;
	
	@Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { 
    	// initialize
    	this.dataSource = new DownloadedMagazineDataSource(this);
    	manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	
    	// get magazine details
    	this.magazine = (Magazine) intent.getSerializableExtra(Magazine.key_magazine);
    	// update magazine download state
		this.magazine.setDownloadState(DownloadState.RUNNING);
		this.updateMagazineState();
		
		// set up the download notification
		NOTIFICATION_ID = Integer.parseInt(this.magazine.getId());
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(this.magazine.getTitle())
        .setContentText("Download in progress")
        .setSmallIcon(R.drawable.ic_stat_av_download)
        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
		mBuilder.setProgress(100, 1, false);
		// Displays the progress bar for the first time.
		Notification note = mBuilder.build();
		// Ongoing notifications cannot be swiped away while the download runs.
		note.flags=Notification.FLAG_ONGOING_EVENT;
		manager.notify(NOTIFICATION_ID, note);
		
		// start background task
		Thread thread = new Thread(new Runnable() {	
			@Override
			public void run() {
				// Network and file I/O run on this worker thread, off the main thread.
				String filePath = download(magazine.getZipfileUrl());
				// Unzip magazine zip file
				if (!TextUtils.isEmpty(filePath)) {
					// start unzip service
					Intent intent = new Intent(DownloadService.this, UnzipMagazine.class);
					intent.putExtra(UnzipMagazine.ZIPFILEPATH, filePath);
					intent.putExtra(Magazine.key_magazine, magazine);
					startService(intent);
				}
			}
		});
		
		// start thread
		thread.start();

        // not restarted by the system, which would hand it no intent
        return START_NOT_STICKY;
    }
    
    /**
     * This method downloads file for the given url. 
     * It also displays notifications when download will be started,
     * on going and completed.
     * @param fileUrl url of the magazine zip file
     * @return path of the downloaded file, or null if download failed
     */
	private String download(String fileUrl) {
		MainScreenTab.isDownloadRunning = true;
		// Takes the text after the last '/', e.g. ".../issue12.zip" gives "issue12.zip" and folder
		// name "issue12"; the name must contain a '.' or the next substring throws.
		String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length());
		String fileNameWithoutExtn = fileName.substring(0, fileName.lastIndexOf('.'));
		this.magazine.setMagazineFolderName(fileNameWithoutExtn);
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator +	Utilities.dirName+File.separator+Utilities.zipfile;
		String filePath = dir + File.separator + fileName;
		Log.v(TAG, filePath);
		//create folder if it does not exist
		File file = new File(dir);
		file.mkdirs();
	   
	    int count;
	    InputStream input = null;
	    OutputStream output = null;
		try {
			URL url = new URL(fileUrl);
			URLConnection connection = url.openConnection();
			connection.connect();
			// this will be useful so that you can show a tipical 0-100% progress bar
			int lenghtOfFile = connection.getContentLength();
			Log.v(TAG, "Lenght of file: " + lenghtOfFile);
			
			// The length comes from the first connection; the bytes come from a second stream
			// opened on the same URL.
			input = new BufferedInputStream(url.openStream());
			output = new FileOutputStream(filePath);
			byte buffer[] = new byte[1024];
			long total = 0;
			int temp = 0;
			// Rounds up, e.g. 2500 bytes with a 1024-byte buffer gives 3; the count is only
			// logged.
			int whileLoopCount = (lenghtOfFile/buffer.length);
			if (lenghtOfFile % buffer.length != 0) {
				whileLoopCount++;
			}
			Log.v(TAG, "Total while loop count = " + whileLoopCount);
			int progress = 0;
			while ((count = input.read(buffer)) != -1) {
				total += count;
				// With an unknown length progress stays 0, e.g. 512 of 2048 bytes gives 25.
				progress = lenghtOfFile > 0 ? (int)((total*100)/lenghtOfFile) : 0;
				// publishing the progress....
				if (temp != progress && progress%1 ==0) {
					mBuilder.setProgress(100, progress, false);
					mBuilder.setContentText("Download in progress "+progress+"%");
					// update the progress notification
					Notification note = mBuilder.build();
					note.flags=Notification.FLAG_ONGOING_EVENT;
					manager.notify(NOTIFICATION_ID, note);
					temp = progress;
					MainScreenTab.isDownloadRunning = true;
				}
				Log.v(TAG, "total progress = " + progress);
				output.write(buffer, 0, count);
			}
			output.flush();
			magazine.setDownloadState(DownloadState.COMPLETED);
			this.updateMagazineState();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			magazine.setDownloadState(DownloadState.FAIL);
			this.updateMagazineState();
			MainScreenTab.isDownloadRunning = false;
			NotificationManager nMgr = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			// Removes every notification posted by the app, not only this download's.
			nMgr.cancelAll();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			magazine.setDownloadState(DownloadState.FAIL);
			this.updateMagazineState();
			MainScreenTab.isDownloadRunning = false;
			NotificationManager nMgr = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			nMgr.cancelAll();
			return null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
				// Cleared after success as well as failure.
				MainScreenTab.isDownloadRunning = false;
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
		return filePath;
	}
	
	private void updateMagazineState() {
		// update magazine table with particular magazine download state
		this.dataSource.open();
		// The state is stored by ordinal, so reordering DownloadState changes the meaning of
		// stored rows.
		this.dataSource.updateMagazineDownloadState(magazine.getId(), magazine.getDownloadState().ordinal());
		this.dataSource.close();
	}
}
