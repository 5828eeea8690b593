/*
 * Follows a cold start. The splash screen creates the app folder with its no-media marker file,
 * then, within three seconds of main-looper time, starts MainScreenTab and finishes. The home tab
 * then shows Home_Fragment with the navigation tabs visible and stores the screen's width and
 * height in the app preferences.
 */
package com.torsanix.hysteriamagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.selnoza.hysteriamagazine.R;
import com.torsanix.hysteriamagazine.home.Home_Fragment;
import com.torsanix.hysteriamagazine.utils.Display;
import com.torsanix.hysteriamagazine.utils.Utilities;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

	@Test
	public void splashPreparesStorageAndOpensTheHomeTab() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		File dir = new File(Environment.getExternalStorageDirectory(), Utilities.dirName);
		assertTrue(new File(dir, Utilities.noMedia).isFile());

		// The main looper's clock only moves when idled, so three seconds are run here to let the
		// splash screen's delayed step happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainScreenTab.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainScreenTab main = Robolectric.buildActivity(MainScreenTab.class, next).setup().get();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Home_Fragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.navigationTabs).getVisibility());
		SharedPreferences prefs = Utilities.getAppPreferences(main);
		assertEquals(Display.getWidthPixels(main), prefs.getInt(Utilities.PREF_KEY_SCREEN_WIDTH, 0));
		assertEquals(Display.getHeightPixels(main), prefs.getInt(Utilities.PREF_KEY_SCREEN_HEIGHT, 0));
		// Without this check, a width of zero would pass the comparison above against the
		// preference default of 0.
		assertTrue(Display.getWidthPixels(main) > 0);
	}
}
