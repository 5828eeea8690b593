/*
 * Shows the splash layout for three seconds, then starts MainScreenTab, finishes itself and
 * replaces the default transition with fade animations. While the delay runs, onCreate calls the
 * network check and makes sure the app's folder exists on external storage, with a marker file
 * named by Utilities.noMedia inside it.
 */
package com.torsanix.hysteriamagazine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.torsanix.hysteriamagazine.utils.NetworkState;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

import java.io.File;
import java.io.IOException;

public class SplashScreenActivity extends Activity {

	// Splash display time, in milliseconds
	private final static int SPLASH_DISPLAY_TIME = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		// The Runnable runs later on the main thread, so the rest of onCreate finishes first.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent mainIntent = new Intent();
				// The returned preferences object is not used.
				getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

				mainIntent.setClass(SplashScreenActivity.this, MainScreenTab.class);
				startActivity(mainIntent);
				SplashScreenActivity.this.finish();
				// Called right after startActivity and finish so that these animations replace the
				// default transition.
				SplashScreenActivity.this.overridePendingTransition(R.anim.activityfadein, R.anim.splashfadeout);
			}
		}, SPLASH_DISPLAY_TIME);
		NetworkState.networkAvailable(this);
		String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Utilities.dirName;
		// mkdirs also creates missing parent folders; its result is ignored, including when the
		// folder already exists.
		new File(dirPath).mkdirs();
		String noMedaiFilePath = dirPath + File.separator + Utilities.noMedia;
		File noMediaFile = new File(noMedaiFilePath);
		// The marker is created only once; an IOException is printed and startup continues.
		if (!noMediaFile.exists()) {
			try {
				new File(noMedaiFilePath).createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}
}
