/*
 * Checks two app-wide behaviours under Robolectric. Opening the main tab installs a crash handler
 * that writes an uncaught exception to error_log.txt and then passes it on to the handler set
 * before it. The app's network check follows connectivity broadcasts as the active network goes
 * away and comes back.
 */
package com.torsanix.hysteriamagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.selnoza.hysteriamagazine.R;
import com.torsanix.hysteriamagazine.utils.Utilities;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class CrashAndNetworkTest extends AppTestCase {

	@Test
	public void anUncaughtExceptionIsLoggedThenHandedOn() throws Exception {
		// The default handler is process-wide, so it is saved here and put back in the finally
		// block; otherwise the recording handler and the app's handler would carry into later
		// tests.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<Throwable>();
		// The recording handler is set before the activity starts, so the app's handler finds it
		// as the one to hand exceptions on to; handedOn then shows that hand-off happened.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		try {
			MainScreenTab main = Robolectric.buildActivity(MainScreenTab.class).setup().get();
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);
			Thread crashing = new Thread(new ThreadGroup("crash"), () -> {
				throw new IllegalStateException("boom");
			});
			crashing.start();
			// join returns only after the thread has died, and the default handler runs on that
			// thread before it ends, so the log and handedOn are filled when the checks run.
			crashing.join();
			File log = new File(Environment.getExternalStorageDirectory(), main.getString(R.string.app_name) + "/error_log.txt");
			// The log starts with the message, a blank line, then the stack trace headed by the
			// exception class and message.
			assertTrue(new String(Files.readAllBytes(log.toPath())).startsWith("boom\n\njava.lang.IllegalStateException: boom"));
			assertEquals("boom", handedOn.get(0).getMessage());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	@Test
	public void aConnectivityChangeUpdatesTheNetworkState() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		assertTrue(Utilities.isNetworkAvailable(app));
		// With no active network the check must report false; sending the broadcast and idling
		// lets the app react as it would to a real change.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertFalse(Utilities.isNetworkAvailable(app));
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(Utilities.isNetworkAvailable(app));
	}
}
