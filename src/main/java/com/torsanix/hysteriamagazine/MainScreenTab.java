/*
 * Runs the main screen: taps on the three tab views go to onClick, which swaps Home_Fragment or
 * Purchase_Fragment into the content frame, or opens the login or the profile screen depending on
 * whether a user token is stored. The reader is started for a result, and an OK result replays its
 * "id" extra through onClick as if that tab had been tapped here. A paid magazine bought without a
 * token parks its listener in purchaseListener and starts the login. Only an OK login result then
 * runs that parked download, once.
 */
package com.torsanix.hysteriamagazine;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.vending.billing.BillingStore;
import com.torsanix.hysteriamagazine.entity.User;
import com.torsanix.hysteriamagazine.home.DownloadMagazineListener;
import com.torsanix.hysteriamagazine.home.Home_Fragment;
import com.torsanix.hysteriamagazine.magazine.ReadMagazineActivity;
import com.torsanix.hysteriamagazine.purchase.Purchase_Fragment;
import com.torsanix.hysteriamagazine.setting.ProfileActivity;
import com.torsanix.hysteriamagazine.utils.Display;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

/**
 * The main window: the tab bar and the frame its fragments are shown in.
 */
public class MainScreenTab extends Activity implements ReadMagazine, View.OnClickListener {

	public static boolean isDownloadRunning = false;

	// the listener of a paid magazine that waits for the user's login
	private DownloadMagazineListener purchaseListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instanceof check keeps each recreation of the activity from wrapping another handler
		// around the one installed before.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
		}
		setContentView(R.layout.activity_main_screen_tab);

		// This is rewritten on every creation, so after a rotation the stored width and height are
		// those of the new orientation.
		Utilities.getAppPreferences(this).edit()
				.putInt(Utilities.PREF_KEY_SCREEN_WIDTH, Display.getWidthPixels(this))
				.putInt(Utilities.PREF_KEY_SCREEN_HEIGHT, Display.getHeightPixels(this)).commit();

		findViewById(R.id.tab_home).setOnClickListener(this);
		findViewById(R.id.tab_purchase).setOnClickListener(this);
		findViewById(R.id.tab_profile).setOnClickListener(this);
		// After a recreation the fragment manager restores the fragment that was shown, so adding
		// Home again would throw away the tab the user was on.
		if (savedInstanceState == null) {
			showFragment(new Home_Fragment(), Home_Fragment.TAG);
		}
	}

	private void showFragment(Fragment fragment, String tag) {
		// Replace removes whatever fragment is in the frame. No back stack entry is added, so Back
		// leaves the activity instead of returning to the previous tab.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_home:
			showFragment(new Home_Fragment(), Home_Fragment.TAG);
			break;
		case R.id.tab_purchase:
			showFragment(new Purchase_Fragment(), Purchase_Fragment.TAG);
			break;
		case R.id.tab_profile:
			// A null or empty token counts as logged out.
			Class<?> screen = TextUtils.isEmpty(User.getUserToken(this)) ? LoginActivity.class : ProfileActivity.class;
			startActivity(new Intent(this, screen));
			break;
		}
	}

	@Override
	public void onMagazineSelected() {
		// The reader's answer arrives in onActivityResult under ReadMagazineActivity.REQUEST.
		startActivityForResult(new Intent(this, ReadMagazineActivity.class), ReadMagazineActivity.REQUEST);
	}

	/**
	 * Buys the magazine in the app store; once it is paid, its download starts after the user's login.
	 */
	public void inAppPurchase(DownloadMagazineListener listener, String sku) {
		// A failed purchase only shows the alert, and no download starts.
		if (!BillingStore.purchase(sku)) {
			Utilities.showAlertMessage(this, R.string.purchase_failed);
		} else if (TextUtils.isEmpty(User.getUserToken(this))) {
			// Only one listener is held, so a second purchase made before the login returns
			// replaces the first.
			purchaseListener = listener;
			startActivityForResult(new Intent(this, LoginActivity.class), DownloadMagazineListener.REQUEST_LOGIN);
		} else {
			listener.download();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results end here, and a cancelled login leaves the parked listener in place.
		if (resultCode != RESULT_OK) {
			return;
		}
		// If the extra is absent, the home tab is shown. For example, an extra holding tab_profile
		// opens the login or the profile screen.
		if (requestCode == ReadMagazineActivity.REQUEST) {
			// the tab tapped in the reader
			onClick(findViewById(data.getIntExtra("id", R.id.tab_home)));
		} else if (requestCode == DownloadMagazineListener.REQUEST_LOGIN && purchaseListener != null) {
			purchaseListener.download();
			// Clearing the listener keeps a later login result from starting the same download
			// again.
			purchaseListener = null;
		}
	}
}
