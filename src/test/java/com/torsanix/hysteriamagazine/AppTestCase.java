package com.torsanix.hysteriamagazine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.torsanix.hysteriamagazine.utils.Utilities;

import hysteriaservice.MagazineService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs each test against its own stand-in service on a free port of 127.0.0.1,
 * with the app's AsyncTasks run at once and their results posted to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected MagazineService service;

	@Before
	public void startService() throws Exception {
		service = new MagazineService(0, new File("stubs/hysteriaservice"));
		service.start();
		Utilities.serverURL = service.getBaseUrl();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopService() {
		service.stop();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the dialog shown last. */
	protected static String lastMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
