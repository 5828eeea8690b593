package com.torsanix.hysteriamagazine.magazine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.torsanix.hysteriamagazine.entity.User;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

public class ReadMagazineActivity extends Activity implements WebAppInterface.NotifyMagazineFragment, View.OnClickListener{
	
	RelativeLayout relativeLayout;
	public static String TAG = "Magazine";
	public static int REQUEST = 10;

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_magazine);
		relativeLayout = (RelativeLayout) findViewById(R.id.parent);
	    
	    WebView webView = (WebView) findViewById(R.id.magazine);
	    
	    WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
	    webSettings.setPluginState(WebSettings.PluginState.ON);
	    webSettings.setDomStorageEnabled(true); 
        webSettings.setBuiltInZoomControls(true);
        
        String magPath = "";
        final ProgressDialog mProgress;
        // The WebViewClient below captures this dialog and dismisses it in onPageFinished.
        mProgress = ProgressDialog.show(this, "Loading", getString(R.string.msg_wait));
        
        webView.clearCache(true);
		webView.setVerticalScrollBarEnabled(false);
		
		// Page scripts reach WebAppInterface under the name Android; this activity is passed both
		// as the context for starting intents and as the showNavigationTab callback.
		webView.addJavascriptInterface(new WebAppInterface(this,ReadMagazineActivity.this), "Android");
		
		magPath = Utilities.getAppPreferences(this).getString(Utilities.PREF_KEY_LAST_READ, "");
		magPath += "?userid=" + User.getUserToken(this);
		magPath += "&device=android";
		// The user token is masked so it does not end up in the log
		Log.v("val",magPath.replaceAll("userid=[^&]*", "userid=***"));		
		
		// Returning true consumes every long press, so the WebView shows no selection or context
		// menu for it.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
	          public boolean onLongClick(View v) {
	              return true;
	          }
		});
		webView.setLongClickable(false);
		
		webView.setWebChromeClient(new WebChromeClient() {});
		webView.setWebViewClient( new WebViewClient () {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				Log.v(TAG, url);
		       if (url.startsWith("file://")) {
		    	   view.loadUrl(url);
		       } else {
		    	   Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		    	   ReadMagazineActivity.this.startActivity(i);
		       }
		       return true;
			}
			public void onPageFinished(WebView view, String url) {
				// onPageFinished can run again for later pages, so the check limits dismiss to the
				// time the dialog is still up.
				if (mProgress.isShowing()) {
					mProgress.dismiss();
		        }
		    }	
		});
		webView.loadUrl("file://" + magPath);
	}
	
	@Override
	public void showNavigationTab() {
		Log.v(TAG, "showNavigationTab");
		NavigationTabFragment f = new NavigationTabFragment();
		getFragmentManager().beginTransaction().add(R.id.frame, f, NavigationTabFragment.TAG).commit();
		
		// After 3000 ms the fragment is found again by tag; the null check covers a fragment that
		// is already gone.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Log.v(TAG, "View.INVISIBLE");
				FragmentManager fragmentManager = getFragmentManager();
				Fragment mFragment = fragmentManager.findFragmentByTag(NavigationTabFragment.TAG);
				if(mFragment != null){
					fragmentManager.beginTransaction().remove(mFragment)
					.commit();
				}
			}
		}, 3000);
	}
	
	@Override
	public void onClick(View v) {
		// The activity that started this one for a result gets the clicked view's id under "id".
		Intent returnIntent = new Intent();
        returnIntent.putExtra("id",v.getId());
        setResult(RESULT_OK,returnIntent);
        finish();
	}
}
