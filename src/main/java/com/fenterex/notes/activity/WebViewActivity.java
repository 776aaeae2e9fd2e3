/*
 * Shows a web page whose url and title come from intent extras, optionally with a terms accept
 * button and an interstitial ad. init reads the extras, loads the page, and shows the accept
 * button only when the "tos" extra is true and acceptance is not yet stored. Accepting stores a
 * boolean flag in shared preferences, returns RESULT_OK and, when the "fromlaunch" extra is set,
 * starts MainActivity. Leaving through the up button or the back key without accepting sends a
 * QUIT broadcast. An ad requested in init is shown in onDestroy if it has finished loading.
 */
package com.fenterex.notes.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.fenterex.notes.MainActivity;
import com.fenterex.notes.R;
import com.fenterex.notes.Utils;

/**
 * Displays a bundled web page: the help FAQ, or the terms of service with an accept button
 */
public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Preference key for the acceptance flag; isTOSAccepted reads it and onClick writes it, both
     * in the same preferences file.
     */
    public static final String PREFS_TOS_ACCEPTED = "tos_accepted";

    private InterstitialAd mInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tos);
        init();
    }

    private void setTheme() {
        setTheme(R.style.Theme_2);
    }

    @Override
    protected void onDestroy() {
        // Stays null when the "loadad" extra was false, because no ad was requested.
        if (mInterstitial != null) {
            if (mInterstitial.isLoaded()) {
                mInterstitial.show();
            }
        }
        super.onDestroy();
    }

    void init() {

        WebView webview = (WebView) findViewById(R.id.tos_web_view);
        Bundle extras = getIntent().getExtras();

        // getExtras returns null for an intent without extras, so any caller has to pass at least
        // the url.
        String url = extras.getString("url");
        String title = extras.getString("title");
        boolean loadAd = extras.getBoolean("loadad", false);
        if (loadAd)
            loadAdMobInterstitial();
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        boolean show_tos_check = extras.getBoolean("tos", false);

        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.loadUrl(url);

        // The listener is attached only when the button stays visible; otherwise the button is
        // removed from the layout with GONE.
        if (show_tos_check && !isTOSAccepted(this)) {
            findViewById(R.id.i_accept).setOnClickListener(this);
        } else {
            findViewById(R.id.i_accept).setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isTOSAccepted(this)) {
                // The broadcast is sent only while acceptance is not stored, and always before
                // finish.
                sendBroadcast(new Intent("com.fenterex.notes.QUIT"));
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isTOSAccepted(this)) {
                setResult(RESULT_CANCELED);
                sendBroadcast(new Intent("com.fenterex.notes.QUIT"));
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.i_accept) {
            getSharedPreferences("sticky_prefs", MODE_PRIVATE)
                    .edit().putBoolean(PREFS_TOS_ACCEPTED, true).commit();
            setResult(RESULT_OK);
            if(getIntent().getBooleanExtra("fromlaunch", false)){
                launchMainActivity();
            }
            finish();
        }
    }

    public static boolean isTOSAccepted(Context context) {
        return context.getSharedPreferences("sticky_prefs", MODE_PRIVATE)
                .getBoolean(PREFS_TOS_ACCEPTED, false);
    }

    private void launchMainActivity(){
        startActivity(new Intent(this, MainActivity.class));
    }

    public void loadAdMobInterstitial(){
        // Posting to the UI thread lets this be called from any thread, because the ad object is
        // created and loaded there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInterstitial = new InterstitialAd(WebViewActivity.this);
                mInterstitial.setAdUnitId(Utils.getInterstitialId(WebViewActivity.this));
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitial.loadAd(adRequest);
            }
        });
    }

}
