/*
 * Writes a crash report for an uncaught exception to a text file in a folder named after the app
 * on external storage, then hands the exception on to the handler it wraps.
 */
package com.torsanix.hysteriamagazine;

import android.content.Context;
import android.os.Environment;

import com.selnoza.hysteriamagazine.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Handles application crashes.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	private String dir;
	/**
	 * The handler in place before this one; every crash is passed to it after the log is written,
	 * and it is used without a null check.
	 */
	private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

	public DefaultExceptionHandler(Context ctx, Thread.UncaughtExceptionHandler defaultExceptionHandler){
		mDefaultExceptionHandler = defaultExceptionHandler;
		// The folder path is built once here from the external storage root and the app name
		// string; the folder itself is created only when a crash occurs.
		dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" 
                + ctx.getString(R.string.app_name);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		File fdir = new File(dir);
        fdir.mkdirs();
		// FileWriter opens without append, so each crash overwrites the previous report.
		File logfile = new File(fdir, "error_log.txt");
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileWriter(logfile), true);
            pw.print(ex.getMessage() + "\n\n");
            ex.printStackTrace(pw);
            pw.flush();
            pw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
        mDefaultExceptionHandler.uncaughtException(thread, ex);
        thread.getThreadGroup().destroy();
	
	}
}
