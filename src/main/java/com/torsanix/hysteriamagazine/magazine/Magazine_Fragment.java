/*
 * Displays a downloaded magazine's HTML page from local storage in a WebView, with the action bar
 * and the host activity's navigation tabs hidden. onActivityCreated rewrites the page's viewport
 * maximum-scale from 1.0 to 2.0 in the file itself, sets up the WebView with JavaScript and a
 * bridge object named "Android", and loads the file. When a page finishes loading, the progress
 * dialog closes and the zoom buttons appear. showNavigationTab, the callback handed to
 * WebAppInterface, reveals the tabs for two seconds, and onDestroy brings back the action bar and
 * tabs.
 */
package com.torsanix.hysteriamagazine.magazine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.selnoza.hysteriamagazine.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class Magazine_Fragment extends Fragment implements WebAppInterface.NotifyMagazineFragment {

    private WebView webView;
    private String strPath;
    private ProgressDialog mProgress;
    private LinearLayout layout;
    private Button btnZoomIn, btnZoomOut;
    private TableRow trZoom;
    private WebSettings webSettings;
    private boolean isZoom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        activity.getActionBar().hide();
        // The tabs live in the activity's layout, not this fragment's, so they are looked up on
        // the activity and hidden later in onActivityCreated.
        layout = (LinearLayout) activity.findViewById(R.id.navigationTabs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_magazine, container, false);
        webView = (WebView) view.findViewById(R.id.magazine);

        btnZoomIn = (Button) view.findViewById(R.id.btnZoomIn);
        btnZoomOut = (Button) view.findViewById(R.id.btnZoomOut);
        trZoom = (TableRow) view.findViewById(R.id.trZoom);

        trZoom.setVisibility(View.GONE);
        return view;
    }

    /**
     * on activity created.
     * hide navigation tab.
     * read all the data from the html file
     * and replace the viewport maximum-scale in html file.
     * After replacing the maximum-scale values
     * then again write html file
     * and show that file in the web view.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        layout.setVisibility(View.GONE);

        strPath = getArguments().getString("path");
        isZoom = false;
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        // The WebView's own zoom controls are off; zooming goes through the two buttons shown
        // after loading.
        webSettings.setBuiltInZoomControls(false);

        // Stays up until onPageFinished dismisses it.
        mProgress = ProgressDialog.show(getActivity(), "Loading", getString(R.string.msg_wait));
        webView.clearCache(true);
        // Page scripts reach the WebAppInterface object as window.Android.
        webView.addJavascriptInterface(new WebAppInterface(getActivity(), this), "Android");
        // Returning true consumes long presses so the WebView does not act on them.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        webView.setLongClickable(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("file://")) {
                    view.loadUrl(url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }

                setZoomControl();
            }
        });

        try {

            // Four spacing variants are normalised: "maximum-scale=1.0" becomes "maximum-scale =
            // 2.0", while spellings such as "maximum-scale=1" are left alone.
            String myHtmlString = Files.toString(new File(strPath), Charsets.UTF_8);
            myHtmlString = myHtmlString.replace("maximum-scale = 1.0", "maximum-scale = 2.0");
            myHtmlString = myHtmlString.replace("maximum-scale=1.0", "maximum-scale = 2.0");
            myHtmlString = myHtmlString.replace("maximum-scale =1.0", "maximum-scale = 2.0");
            myHtmlString = myHtmlString.replace("maximum-scale= 1.0", "maximum-scale = 2.0");


            Log.e("file", ">" + myHtmlString);
            // The file is overwritten on every open; once rewritten, the patterns no longer match,
            // so later opens write the same text back.
            File outputFile = new File(strPath);

            if (outputFile.exists()) {
                outputFile.delete();
            }

            outputFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(outputFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            try {
                myOutWriter.append(myHtmlString);
                myOutWriter.close();
            } finally {
                fOut.close();
            }


        } catch (Exception e1) {
            e1.printStackTrace();
        }
        webView.loadUrl("file://" + strPath);
    }

    /**
     * Called on every onPageFinished; each call replaces the buttons' earlier click listeners.
     */
    void setZoomControl() {
        trZoom.setVisibility(View.VISIBLE);

        btnZoomIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // One tap zooms five steps; JavaScript is turned off while zoomed and back on
                    // after zooming out.
                    webView.zoomIn();
                    webView.zoomIn();
                    webView.zoomIn();
                    webView.zoomIn();
                    webView.zoomIn();

                    webSettings.setJavaScriptEnabled(false);
                    isZoom = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        btnZoomOut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    webView.zoomOut();
                    webView.zoomOut();
                    webView.zoomOut();
                    webView.zoomOut();
                    webView.zoomOut();

                    webSettings.setJavaScriptEnabled(true);
                    isZoom = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        try {
            // Before destroying the WebView, its page is replaced by a small inline HTML snippet
            // and transient music-stream audio focus is requested with a listener that ignores
            // changes.
            if (webView != null) {
                String html = "<video width=\"320\" height=\"240\" controls>" +
                        "<source src=\"http://www.d.com/abc.mp4\" type=\"video/mp4\">" +
                        "</video>";
                webView.loadData(html, "text/html", null);
                ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(
                        new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public void onAudioFocusChange(int focusChange) {
                            }
                        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                webView.destroy();
            }
        } catch (Exception e) {

        }

        // Runs even if the WebView teardown threw, restoring the action bar and tabs hidden when
        // the fragment started.
        getActivity().getActionBar().show();
        getActivity().findViewById(R.id.navigationTabs).setVisibility(
                View.VISIBLE);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Forwards the fragment's pause and resume to the WebView.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void showNavigationTab() {
        // Acts only while the tabs are hidden: a call at 0 s shows them, a call at 1 s is ignored,
        // and they hide again at 2 s, so timers never stack.
        if (layout != null && layout.getVisibility() == View.GONE) {
            layout.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    layout.setVisibility(View.GONE);
                }
            }, 2000);
        }
    }
}
