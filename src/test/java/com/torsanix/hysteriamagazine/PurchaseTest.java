/*
 * Drives buying a paid magazine from the home tab with the BillingStore stub answering unpaid or
 * paid, and checks the outcome against the test's magazine service. An unpaid answer shows
 * purchase_failed and records nothing. A paid answer without a stored token first opens
 * LoginActivity, then records magazine 4 and downloads and unzips it. A paid answer with a token
 * records it and starts DownloadMagazine at once.
 */
package com.torsanix.hysteriamagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.android.vending.billing.BillingStore;
import com.selnoza.hysteriamagazine.R;
import com.torsanix.hysteriamagazine.home.DownloadMagazineListener;
import com.torsanix.hysteriamagazine.magazine.DownloadMagazine;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class PurchaseTest extends AppTestCase {

	/**
	 * The value handed to CatalogueTest.tapAndConfirm; the checks below expect it to pick the
	 * magazine with id 4.
	 */
	private static final int PAID = 2;

	/**
	 * BillingStore keeps its answer in a static field, so it is set back to unpaid after each test
	 * to keep a paid answer from reaching the next one.
	 */
	@After
	public void unpaid() {
		BillingStore.setPaid(false);
	}

	/**
	 * Registers the account each time and stores a token only when loggedIn is true, then opens
	 * the home tab and taps and confirms the paid magazine. The caller must set the billing answer
	 * before calling, since the tests check the purchase outcome straight after this returns.
	 */
	private MainScreenTab homeWithToken(boolean loggedIn) throws Exception {
		register("Ann", "ann@example.com", "secret");
		if (loggedIn) {
			storeToken("ann@example.com", "secret");
		}
		MainScreenTab main = Robolectric.buildActivity(MainScreenTab.class).setup().get();
		idle();
		CatalogueTest.tapAndConfirm(main, PAID);
		return main;
	}

	@Test
	public void unpaidPurchaseDownloadsNothingEvenWhenLoggedIn() throws Exception {
		MainScreenTab main = homeWithToken(true);
		assertEquals(main.getString(R.string.purchase_failed), lastMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(service.account("ann@example.com").purchases.isEmpty());
	}

	@Test
	public void paidPurchaseAsksForTheLoginThenDownloads() throws Exception {
		BillingStore.setPaid(true);
		MainScreenTab main = homeWithToken(false);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DownloadMagazineListener.REQUEST_LOGIN, started.requestCode);
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		type(login, R.id.emailid, "ann@example.com");
		type(login, R.id.password, "secret");
		click(login, R.id.login);
		// The login screen's result is fed back to the home tab by hand, because the two
		// activities were built separately; only after this and idle is the purchase recorded.
		shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		idle();
		assertTrue(service.account("ann@example.com").purchases.contains("4"));
		// Robolectric only records a started service without running it, so
		// CatalogueTest.runStartedServices runs the download before the unzipped files are looked
		// for.
		CatalogueTest.runStartedServices();
		assertTrue(new File(CatalogueTest.unzipped(), "4/index.html").isFile());
	}

	@Test
	public void paidPurchaseWithATokenDownloadsAtOnce() throws Exception {
		BillingStore.setPaid(true);
		MainScreenTab main = homeWithToken(true);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(service.account("ann@example.com").purchases.contains("4"));
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadMagazine.class.getName(), download.getComponent().getClassName());
		assertEquals(main.getString(R.string.added_download), lastMessage());
	}
}
