/*
 * Opens the last-read issue 2 from the home tab in ReadMagazineActivity and drives the page's
 * JavaScript bridge named Android. Audio plays through one MediaPlayer at a time, and YouTube
 * links and remote pages are handed to other apps with ACTION_VIEW. The navigation tabs show, are
 * gone after three seconds, and their purchase tab sends the reader back to the home tab's
 * purchase screen.
 */
package com.torsanix.hysteriamagazine.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.webkit.WebView;

import com.selnoza.hysteriamagazine.R;
import com.torsanix.hysteriamagazine.AppTestCase;
import com.torsanix.hysteriamagazine.MainScreenTab;
import com.torsanix.hysteriamagazine.purchase.Purchase_Fragment;
import com.torsanix.hysteriamagazine.utils.Utilities;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ReaderTest extends AppTestCase {

	@Test
	public void thePagePlaysAudioOpensVideosAndSwitchesTabs() throws Exception {
		MainScreenTab main = Robolectric.buildActivity(MainScreenTab.class).setup().get();
		idle();
		// The path stored under PREF_KEY_LAST_READ is what onMagazineSelected is expected to open,
		// so it is set before the call.
		Utilities.storeValue(main, Utilities.PREF_KEY_LAST_READ, new File(Environment.getExternalStorageDirectory(), "2/index.html").getPath());
		main.onMagazineSelected();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ReadMagazineActivity.REQUEST, started.requestCode);
		ReadMagazineActivity reader = Robolectric.buildActivity(ReadMagazineActivity.class, started.intent).setup().get();
		WebView webView = (WebView) reader.findViewById(R.id.magazine);
		WebAppInterface page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");

		File audio = new File(Environment.getExternalStorageDirectory(), "2/assets/sound.mp3");
		// ShadowMediaPlayer rejects a data source it has no media info for, so the file is
		// registered with a duration of 1000 ms and no preparation delay before playAudio uses it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		page.playAudio(audio.getPath());
		MediaPlayer first = page.mediaPlayer;
		assertTrue(first.isPlaying());
		// a second play stops and frees the first player
		page.playAudio(audio.getPath());
		// END is the state a MediaPlayer enters on release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(page.mediaPlayer.isPlaying());
		page.stopAudio();
		assertNull(page.mediaPlayer);

		page.playYouTubeVideo("https://www.youtube.com/watch?v=abc");
		Intent video = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("https://www.youtube.com/watch?v=abc", video.getDataString());

		// a remote page is opened outside, even when its address holds "file://"
		String loaded = shadowOf(webView).getLastLoadedUrl();
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/?next=file:///sdcard");
		assertEquals("https://example.com/?next=file:///sdcard", shadowOf(reader).getNextStartedActivity().getDataString());
		// The unchanged last URL shows the web view did not load the remote page itself.
		assertEquals(loaded, shadowOf(webView).getLastLoadedUrl());

		page.showNavigationTab();
		idle();
		assertNotNull(reader.getFragmentManager().findFragmentByTag(NavigationTabFragment.TAG));
		// Three seconds of main-looper time pass without a tap, after which the tab fragment must
		// be gone.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(reader.getFragmentManager().findFragmentByTag(NavigationTabFragment.TAG));

		page.showNavigationTab();
		idle();
		Fragment tabs = reader.getFragmentManager().findFragmentByTag(NavigationTabFragment.TAG);
		tabs.getView().findViewById(R.id.tab_purchase).performClick();
		assertTrue(reader.isFinishing());
		// The reader's result is fed back by hand; the purchase tab click must have finished the
		// reader with a result that makes the home tab show Purchase_Fragment.
		shadowOf(main).receiveResult(started.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Purchase_Fragment);
	}
}
