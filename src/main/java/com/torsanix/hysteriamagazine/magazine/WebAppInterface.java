/*
 * Methods here are called by page JavaScript: opening a URI in another app, playing or stopping
 * audio, and asking the host to show the navigation tab. playAudio and stopAudio share the
 * mediaPlayer field, and each playAudio call releases the previous player before creating a new
 * one.
 */
package com.torsanix.hysteriamagazine.magazine;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.IOException;

public class WebAppInterface {
	String TAG = "WebAppInterface";
	Activity activity;
	private NotifyMagazineFragment notifyMagazineFragment;
	MediaPlayer mediaPlayer;
	
	interface NotifyMagazineFragment{
		public void showNavigationTab();
	}

	WebAppInterface(Activity activity, NotifyMagazineFragment n) {
		this.activity = activity;
		this.notifyMagazineFragment = n;
	}
	
	@JavascriptInterface
	public void playYouTubeVideo(String videoID) {
		Log.v(TAG, "playYouTubeVideo");
		// The whole argument is parsed as a URI and handed to whichever app handles ACTION_VIEW
		// for it.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoID)));
	}

	@JavascriptInterface
	public void playAudio(String path) {
		Log.v(TAG, "playAudio");
		// the audio that plays now stops first
		stopAudio();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(path);
			// prepare is synchronous, so the JavaScript call returns only after the source has
			// loaded.
			mediaPlayer.prepare();
			mediaPlayer.start();			
			return;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		// the player could not start: it is freed, not kept
		mediaPlayer.release();
		mediaPlayer = null;
	}
	
	@JavascriptInterface
    public void stopAudio() {
		Log.v(TAG, "stopAudio");
		// The field is null after a failed start or an earlier stop, so repeated calls do nothing.
		if (mediaPlayer == null) {
			return;
		}
        mediaPlayer.stop();
        mediaPlayer.release();            

        mediaPlayer = null;
    }
	
	@JavascriptInterface
	public void showNavigationTab(){
		Log.v(TAG, "showNavigationTab");
		// Without a listener the request is dropped.
		if(notifyMagazineFragment != null){
			notifyMagazineFragment.showNavigationTab();
		}
	}
}
