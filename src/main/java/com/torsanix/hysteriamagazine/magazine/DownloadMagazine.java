/*
 * Downloads one magazine's zip file as an IntentService and then hands the saved file to the
 * UnzipMagazine service. onHandleIntent reads the Magazine from the intent, records RUNNING, posts
 * an ongoing notification keyed by the magazine id and calls download, which streams the file to
 * external storage while updating the notification's percentage. Each state change is stored
 * through updateMagazineState, which opens and closes the data source around a single update.
 * MainScreenTab.isDownloadRunning is set true while bytes are read and cleared in the finally
 * block, on success and on failure alike.
 */
package com.torsanix.hysteriamagazine.magazine;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.torsanix.hysteriamagazine.MainScreenTab;
import com.torsanix.hysteriamagazine.database.DownloadedMagazineDataSource;
import com.torsanix.hysteriamagazine.entity.Magazine;
import com.torsanix.hysteriamagazine.utils.Decompress;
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

public class DownloadMagazine extends IntentService {
    private String TAG = DownloadMagazine.class.getSimpleName();
    public Magazine magazine;
    NotificationCompat.Builder mBuilder;
    NotificationManager manager;
    /**
     * Replaced for each intent by the magazine id, so every notify and cancel targets that
     * magazine's notification.
     */
    int NOTIFICATION_ID = 0;
    DownloadedMagazineDataSource dataSource;

    public DownloadMagazine() {
        super("DownloadMagazine");
        // The data source stays closed between updates; only updateMagazineState opens it.
        dataSource = new DownloadedMagazineDataSource(this);
    }

    @SuppressWarnings("null")
    @Override
    protected void onHandleIntent(Intent workIntent) {
        manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // The Magazine must be in the intent under key_magazine; a null extra makes the next line
        // throw.
        magazine = (Magazine) workIntent.getSerializableExtra(Magazine.key_magazine);
        // initialize the download state
        magazine.setDownloadState(DownloadState.RUNNING);
        updateMagazineState();

        // The id must be an integer string: id "17" gives notification 17, and later notify calls
        // with it replace that notification.
        NOTIFICATION_ID = Integer.parseInt(magazine.getId());
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(magazine.getTitle())
                .setContentText("Download in progress")
                .setSmallIcon(R.drawable.ic_stat_av_download)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

        // Starts at 1 of 100 so a determinate bar is visible before the first byte arrives.
        mBuilder.setProgress(100, 1, false);
        Notification note = mBuilder.build();
        note.flags = Notification.FLAG_ONGOING_EVENT;
        // Issue the notification.
        manager.notify(NOTIFICATION_ID, note);
        // download returns the local path, or null after a failure it has already recorded.
        String filePath = download(magazine.getZipfileUrl());//start downloading

        // On failure the state is already FAIL and no unzip service is started.
        if (!TextUtils.isEmpty(filePath)) {
            Intent service = new Intent(DownloadMagazine.this, UnzipMagazine.class);
            service.putExtra(UnzipMagazine.ZIPFILEPATH, filePath);
            service.putExtra(Magazine.key_magazine, magazine);
            startService(service);
        }
    }

    /**
     * file path on the server zip file.
     * Will download the zip file into local storage.
     */
    private String download(String fileUrl) {

        MainScreenTab.isDownloadRunning = true;

        // Takes the name after the last '/': ".../mag12.zip" gives "mag12.zip" and folder "mag12";
        // a name without '.' makes lastIndexOf return -1 and the substring throws.
        String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length());
        String fileNameWithoutExtn = fileName.substring(0, fileName.lastIndexOf('.'));
        magazine.setMagazineFolderName(fileNameWithoutExtn);

        String dir = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + File.separator
                + Utilities.dirName
                + File.separator + Utilities.zipfile;
        String filePath = dir + File.separator + fileName;
        Log.v(TAG, filePath);
        File fileDir = new File(dir);
        // Creates dirName/zipfile if absent; the zip is written at dir/fileName and overwrites any
        // earlier copy.
        fileDir.mkdirs();
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(fileUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100%
            // progress bar
            int lenghtOfFile = connection.getContentLength();
            Log.v(TAG, "Lenght of file: " + lenghtOfFile);
            // download the file
            input = new BufferedInputStream(url.openStream());
            output = new FileOutputStream(filePath);

            byte data[] = new byte[1024];

            // Ceiling of length over 1024: 2500 bytes gives 2, and the remainder of 452 bumps it
            // to 3; the value is only logged.
            int whileLoopCount = lenghtOfFile / data.length;

            if (lenghtOfFile % data.length != 0) {
                whileLoopCount++;
            }

            Log.v(TAG, "Total while loop count = " + whileLoopCount);

            long total = 0;
            int count;
            int temp = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                // total is a long, so total * 100 does not overflow: 5,000,000 of 10,000,000 bytes
                // gives 50.
                int progress = lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0;
                // temp holds the last percentage posted, so the notification is rebuilt only when
                // the whole-number percentage changes, at most about 100 times.
                if (temp != progress && progress % 1 == 0) {
                    mBuilder.setProgress(100, progress, false);
                    mBuilder.setContentText("Download in progress " + progress
                            + "%");

                    Notification note = mBuilder.build();
                    note.flags = Notification.FLAG_ONGOING_EVENT;
                    manager.notify(NOTIFICATION_ID, note);
                    temp = progress;
                    MainScreenTab.isDownloadRunning = true;
                }
                Log.v(TAG, "total progress = " + progress);
                output.write(data, 0, count);
            }

            // Flushed before COMPLETED is recorded, so the state is stored only after the last
            // bytes are handed to the file stream.
            output.flush();
            magazine.setDownloadState(DownloadState.COMPLETED);
            updateMagazineState();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            magazine.setDownloadState(DownloadState.FAIL);
            updateMagazineState();
            MainScreenTab.isDownloadRunning = false;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            magazine.setDownloadState(DownloadState.FAIL);
            updateMagazineState();
            MainScreenTab.isDownloadRunning = false;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            return null;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
                MainScreenTab.isDownloadRunning = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

    /**
     * this is to unzip the file,
     * whcich download from above method.
     */
    private void unZipFile(String strZipFile) {

        mBuilder.setProgress(0, 0, true);
        manager.notify(NOTIFICATION_ID, mBuilder.build());

        String fileDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + Utilities.dirName + File.separator + Utilities.unzipped;

        Decompress d = new Decompress(strZipFile, fileDirectory);
        boolean unzipped = d.unzip();//start unzip

        // unzip returns a boolean, stored as UNZIPPED on success and FAIL otherwise.
        magazine.setDownloadState(unzipped ? DownloadState.UNZIPPED : DownloadState.FAIL);
        updateMagazineState();

        manager.cancel(NOTIFICATION_ID);
    }

    /**
     * The enum's ordinal is stored, so reordering DownloadState values would change the meaning of
     * saved rows.
     */
    private void updateMagazineState() {
        dataSource.open();
        dataSource.updateMagazineDownloadState(magazine.getId(),
                magazine.getDownloadState().ordinal());
        dataSource.close();
    }
}
