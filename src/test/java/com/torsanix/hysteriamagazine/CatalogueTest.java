/*
 * Robolectric tests of the issue catalogue against the service fixture: the home grid, issue
 * details on phone and tablet, the image gallery, downloading, unzipping and reading an issue, and
 * the downloaded-issues tab. Downloads run by taking the services the app started off the
 * application's queue and handling them on the test thread, so the download and the unzip after it
 * finish before the next assertion. Files land under the external storage directory, and outcomes
 * are checked through the unpacked files, the download database rows, notifications and the button
 * labels.
 */
package com.torsanix.hysteriamagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnoza.hysteriamagazine.R;
import com.torsanix.hysteriamagazine.database.DownloadedMagazineDataSource;
import com.torsanix.hysteriamagazine.entity.Magazine;
import com.torsanix.hysteriamagazine.home.ImageGalleryActivity;
import com.torsanix.hysteriamagazine.home.MagazineDetailDialogFragment;
import com.torsanix.hysteriamagazine.home.MagazineDetails_Fragment;
import com.torsanix.hysteriamagazine.magazine.DownloadMagazine;
import com.torsanix.hysteriamagazine.magazine.Magazine_Fragment;
import com.torsanix.hysteriamagazine.magazine.ReadMagazineActivity;
import com.torsanix.hysteriamagazine.magazine.UnzipMagazine;
import com.torsanix.hysteriamagazine.magazine.WebAppInterface;
import com.torsanix.hysteriamagazine.purchase.Purchase_Fragment;
import com.torsanix.hysteriamagazine.utils.DownloadState;
import com.torsanix.hysteriamagazine.utils.Utilities;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class CatalogueTest extends AppTestCase {

	/**
	 * Folder of unpacked issues; each issue gets a subfolder, such as 2 for the first grid item.
	 */
	static File unzipped() {
		return new File(Environment.getExternalStorageDirectory(), Utilities.dirName + "/" + Utilities.unzipped);
	}

	/**
	 * Idling lets the issue list request post its result, so the grid is filled on return.
	 */
	private MainScreenTab home() {
		MainScreenTab main = Robolectric.buildActivity(MainScreenTab.class).setup().get();
		idle();
		return main;
	}

	static View gridItem(MainScreenTab main, int position) {
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// A view built by the adapter on demand, so the grid needs no layout pass to be inspected.
		return grid.getAdapter().getView(position, null, grid);
	}

	/** A grid item's button: the adapter gives it the item's position as its id. */
	static Button button(MainScreenTab main, int position) {
		return (Button) gridItem(main, position).findViewById(position);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Runs the services that the app started, as the host would: the download, then the unzip. */
	static void runStartedServices() {
		Intent intent;
		// Loops until the queue is empty, since handling the download queues the unzip service,
		// which the next round picks up; any class other than DownloadMagazine is run as
		// UnzipMagazine.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends IntentService> service = intent.getComponent().getClassName().equals(DownloadMagazine.class.getName())
					? DownloadMagazine.class : UnzipMagazine.class;
			Robolectric.buildIntentService(service, intent).create().handleIntent();
		}
	}

	/** Taps a grid item's button and says yes to its question. */
	static void tapAndConfirm(MainScreenTab main, int position) {
		button(main, position).performClick();
		// Presses yes on the confirmation the tap opened, then idles so whatever it posts is
		// shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void homeListsTheIssuesAndPutsTheSubscriptionInTheBanner() {
		MainScreenTab main = home();
		// The fixture has three issues; the first is free and the third costs 2.99, shown with a
		// dollar sign and a space.
		assertEquals(3, ((GridView) main.findViewById(R.id.gridview)).getCount());
		View spring = gridItem(main, 0);
		assertEquals("Spring Issue", text(spring, R.id.magazine_title));
		assertEquals("Fresh starts", text(spring, R.id.magazine_subtitle));
		assertEquals("The spring issue.", text(spring, R.id.magazine_description));
		assertEquals("Free", ((Button) spring.findViewById(0)).getText());
		assertEquals("$ 2.99", button(main, 2).getText());
		// The banner view carries the banner image url as its tag.
		assertEquals(service.getBaseUrl() + "/images/banner.png", main.findViewById(R.id.subscription).getTag());
	}

	/**
	 * Shared by the phone and tablet tests, which show the same first issue; its gallery has two
	 * images.
	 */
	private static void assertDetails(View view, Gallery gallery) {
		assertEquals("Spring Issue", text(view, R.id.magazinedetails_title));
		assertEquals("Fresh starts", text(view, R.id.magazinedetails_subtitle));
		assertEquals("The spring issue.", text(view, R.id.magazinedetails_description));
		assertEquals("Gardens, travel and music.", text(view, R.id.magazinedetails_fulldetail).trim());
		assertEquals("Free", text(view, R.id.magazinedetails_statusbtn));
		assertEquals(2, gallery.getCount());
	}

	@Test
	public void tappingAnIssueShowsItsDetailsAndGallery() {
		MainScreenTab main = home();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// On a phone, tapping the first issue puts MagazineDetails_Fragment into the content frame
		// once the looper idles.
		grid.performItemClick(null, 0, 0);
		idle();
		Fragment details = main.getFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(details instanceof MagazineDetails_Fragment);
		Gallery gallery = (Gallery) details.getView().findViewById(R.id.magazinedetails_gallery);
		assertDetails(details.getView(), gallery);

		// Tapping the second gallery image opens the full-screen gallery at page index 1.
		gallery.performItemClick(null, 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
		ImageGalleryActivity galleryScreen = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
		idle();
		ViewGroup pager = (ViewGroup) galleryScreen.findViewById(R.id.view_pager);
		assertEquals(1, ((ViewPager) pager).getCurrentItem());
		// Pages are found by their image url tag; a width of 120 shows the bitmap was loaded and
		// set after idling.
		ImageView page = (ImageView) pager.findViewWithTag(service.getBaseUrl() + "/images/page2.png");
		assertEquals(120, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void detailsStillLoadingWhenTheScreenTurnsAreShownOnTheNewScreen() {
		ActivityController<MainScreenTab> controller = Robolectric.buildActivity(MainScreenTab.class).setup();
		idle();
		((GridView) controller.get().findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		controller.get().getFragmentManager().executePendingTransactions();
		controller.recreate();
		idle();
		Fragment details = controller.get().getFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals("Spring Issue", text(details.getView(), R.id.magazinedetails_title));
	}

	@Test
	@Config(qualifiers = "large")
	public void onATabletTheDetailsOpenInADialog() {
		// The large qualifier gives the tablet layout, where details open as a
		// MagazineDetailDialogFragment found by its TAG.
		MainScreenTab main = home();
		((GridView) main.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		idle();
		MagazineDetailDialogFragment dialog = (MagazineDetailDialogFragment) main.getFragmentManager().findFragmentByTag(MagazineDetailDialogFragment.TAG);
		assertDetails(dialog.getView(), (Gallery) dialog.getView().findViewById(R.id.magazinedetails_gallery));
	}

	@Test
	public void anUnknownIssueFailsToLoad() {
		MainScreenTab main = home();
		// An id the service does not know; the fragment, added directly with it, shows
		// failtogetlist.
		Bundle args = new Bundle();
		args.putString(Magazine.key_id, "99");
		MagazineDetails_Fragment details = new MagazineDetails_Fragment();
		details.setArguments(args);
		main.getFragmentManager().beginTransaction().replace(R.id.content_frame, details).commit();
		idle();
		assertEquals(main.getString(R.string.failtogetlist), lastMessage());
	}

	@Test
	public void aFreeIssueDownloadsUnzipsAndThenOpens() throws Exception {
		MainScreenTab main = home();
		// Confirming on the first issue queues the download and shows added_download.
		tapAndConfirm(main, 0);
		assertEquals(main.getString(R.string.added_download), lastMessage());
		// With the static flag set as if a download were running, tapping another issue shows the
		// in-progress message; the flag is cleared before the real download runs.
		MainScreenTab.isDownloadRunning = true;
		button(main, 1).performClick();
		assertEquals("Magazine download in progress", lastMessage());
		MainScreenTab.isDownloadRunning = false;
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(DownloadMagazine.class, download).create().handleIntent();
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 2 reaches 100 percent when the download finishes; the unzip that follows
		// removes it.
		assertEquals(100, shadowOf(shadowOf(notifications).getNotification(2)).getProgress());
		runStartedServices();
		assertNull(shadowOf(notifications).getNotification(2));

		File folder = new File(unzipped(), "2");
		assertTrue(new File(folder, "index.html").isFile());
		// The zip is deleted once it has been unpacked.
		assertFalse(new File(Environment.getExternalStorageDirectory(), Utilities.dirName + "/" + Utilities.zipfile + "/2.zip").exists());
		// The CSS is rewritten for the stored screen width: 400 px on an 800 px design scales by
		// width over 800, so a 480 px screen gives 240.0.
		float width = Utilities.getAppPreferences(main).getInt(Utilities.PREF_KEY_SCREEN_WIDTH, 0);
		String css = new String(Files.readAllBytes(new File(folder, "elements.css").toPath()));
		assertTrue(css, css.startsWith("#title{width:" + (float) (400 * (width / 800)) + "px;"));
		float height = Utilities.getAppPreferences(main).getInt(Utilities.PREF_KEY_SCREEN_HEIGHT, 0);
		// Font size is 2 px times the square root of the screen area over 800 by 1280; a 480 by
		// 800 screen gives 2 times the square root of 0.375, about 1.22.
		assertTrue(css, css.contains(";font-size:" + 2 * (float) Math.sqrt((width * height) / (800 * 1280)) + "px;"));
		DownloadedMagazineDataSource db = new DownloadedMagazineDataSource(main);
		db.open();
		Magazine row = db.getPurchasedMagaZine(null).get(0);
		db.close();
		// The database row records the unzipped state, the path of index.html and the thumbnail
		// inside the issue's assets.
		assertEquals(DownloadState.UNZIPPED, row.getDownloadState());
		assertEquals(new File(folder, "index.html").getPath(), row.getMagazinePath());
		assertEquals(new File(folder, "assets/images/thumb/0.png").getPath(), row.getThumbImagePath());

		// Open
		Button open = button(main, 0);
		// Once unzipped, the button reads Open and opens the issue inside the app.
		assertEquals("Open", open.getText());
		open.performClick();
		idle();
		Magazine_Fragment reader = (Magazine_Fragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
		// By now index.html holds a viewport limit of maximum-scale 2.0.
		assertTrue(new String(Files.readAllBytes(new File(folder, "index.html").toPath())).contains("maximum-scale = 2.0"));
		View tabs = main.findViewById(R.id.navigationTabs);
		// Reading hides the navigation tabs and the action bar.
		assertEquals(View.GONE, tabs.getVisibility());
		assertFalse(main.getActionBar().isShowing());
		WebView webView = (WebView) reader.getView().findViewById(R.id.magazine);
		assertEquals("file://" + new File(folder, "index.html").getPath(), shadowOf(webView).getLastLoadedUrl());
		// The zoom row stays hidden until the page has finished loading.
		assertEquals(View.GONE, reader.getView().findViewById(R.id.trZoom).getVisibility());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, reader.getView().findViewById(R.id.trZoom).getVisibility());
		// A web link is handed to another activity as the intent data, even with a file url in its
		// query, and the WebView stays on the issue.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/?next=file:///sdcard");
		assertEquals("https://example.com/?next=file:///sdcard", shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals("file://" + new File(folder, "index.html").getPath(), shadowOf(webView).getLastLoadedUrl());
		((WebAppInterface) shadowOf(webView).getJavascriptInterface("Android")).showNavigationTab();
		assertEquals(View.VISIBLE, tabs.getVisibility());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.GONE, tabs.getVisibility());

		// Leaving the reader through the back stack brings back the tabs and the action bar.
		main.getFragmentManager().popBackStackImmediate();
		idle();
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertTrue(main.getActionBar().isShowing());
	}

	@Test
	public void aDownloadThatFailsIsMarkedFailedAndNotUnzipped() throws Exception {
		MainScreenTab main = home();
		// an archive cut short leaves nothing to open
		tapAndConfirm(main, 0);
		Robolectric.buildIntentService(DownloadMagazine.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().handleIntent();
		File zip = new File(Environment.getExternalStorageDirectory(), Utilities.dirName + "/" + Utilities.zipfile + "/2.zip");
		// Keeping only the first half of the bytes cuts off the archive's end, so the unzip fails
		// and the issue's button reverts to Free.
		Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), (int) zip.length() / 2));
		runStartedServices();
		assertFalse(new File(unzipped(), "2/index.html").exists());
		assertEquals("Free", button(main, 0).getText());

		tapAndConfirm(main, 1);
		// Stopping the service makes the second download fail; the running flag is cleared and no
		// folder 3 appears.
		service.stop();
		runStartedServices();
		assertFalse(MainScreenTab.isDownloadRunning);
		assertFalse(new File(unzipped(), "3").exists());
		DownloadedMagazineDataSource db = new DownloadedMagazineDataSource(main);
		db.open();
		// Both failed issues keep FAIL rows and still count as needing a download.
		for (Magazine row : db.getPurchasedMagaZine(null)) {
			assertEquals(DownloadState.FAIL, row.getDownloadState());
		}
		assertTrue(db.needToDownload(null, "2"));
		assertTrue(db.needToDownload(null, "3"));
		db.close();
	}

	@Test
	public void myMagazinesReadsAndDeletesTheDownloadedIssues() {
		MainScreenTab main = home();
		tapAndConfirm(main, 0);
		// Downloads and unpacks the first issue, then stores a token as a signed-in user would
		// have.
		runStartedServices();
		Utilities.storeValue(main, Utilities.KEY_TOKEN, "t1");

		main.findViewById(R.id.tab_purchase).performClick();
		idle();
		// The tab reports nothing to restore, yet its grid lists the one issue already downloaded.
		assertEquals("There is no magazine available to restore.", lastMessage());
		Purchase_Fragment purchases = (Purchase_Fragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
		GridView grid = (GridView) purchases.getView().findViewById(R.id.fragment_purchase_gridView);
		assertEquals(1, grid.getCount());
		View item = grid.getAdapter().getView(0, null, grid);
		assertEquals("Spring Issue", text(item, R.id.fragment_purchase_rawdata_name));
		ImageView thumb = (ImageView) item.findViewById(R.id.fragment_purchase_rawdata_imageview);
		// The thumbnail's tag is its local file path; the next idle lets the image load and be
		// set.
		assertEquals(new File(unzipped(), "2/assets/images/thumb/0.png").getPath(), thumb.getTag());
		idle();
		assertEquals(120, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		grid.performItemClick(item, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ReadMagazineActivity.class.getName(), intent.getComponent().getClassName());
		ReadMagazineActivity reader = Robolectric.buildActivity(ReadMagazineActivity.class, intent).setup().get();
		WebView webView = (WebView) reader.findViewById(R.id.magazine);
		// The reader loads the local index.html with the stored token as userid and android as
		// device in the query.
		assertEquals("file://" + new File(unzipped(), "2/index.html").getPath() + "?userid=t1&device=android", shadowOf(webView).getLastLoadedUrl());

		item.findViewById(R.id.btnDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Deleting and confirming empties the grid at once.
		assertEquals(0, grid.getCount());
		// Switching to home and back rebuilds the tab, and the issue is still gone, so the
		// deletion persisted.
		main.findViewById(R.id.tab_home).performClick();
		idle();
		main.findViewById(R.id.tab_purchase).performClick();
		idle();
		purchases = (Purchase_Fragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals(0, ((GridView) purchases.getView().findViewById(R.id.fragment_purchase_gridView)).getCount());
	}
}
