/*
 * Shows a WebView with JavaScript enabled and a title taken from the "title" extra, and keeps all
 * browsing inside it. The WebViewClient loads every requested link in the same view, and the Back
 * key walks the view's history before it leaves the activity. Opening and closing play the same
 * slide transitions as the other screens, and the home button closes the screen through the finish
 * override.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elterio.me.hottel.R;

public class UberWebViewActivity extends Activity {

    private WebView webView;
    private String signUpUrl = "https://m.uber.com/sign-up?";

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so the reverse of the entry animation plays on exit.
        overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
        setContentView(R.layout.activity_uber_webview);

        findViewById(R.id.button_home).setOnClickListener(homeClickListener);


        ((TextView) findViewById(R.id.textview_title)).setText(getIntent().getStringExtra("title"));

        webView = (WebView) findViewById(R.id.webview);


        Intent intent = getIntent();
        intent.getStringExtra("plat");
        intent.getStringExtra("plng");
        intent.getStringExtra("dlat");
        intent.getStringExtra("dlng");


        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.loadUrl("");

        webView.setWebViewClient(new LoadInPlaceClient());

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the web history first; only when there is nothing to go back to does
        // default handling close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loading the URL in the same view and returning true keeps links from being handed to an
     * external browser.
     */
    private class LoadInPlaceClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Closes the screen when button_home is tapped; any other view id falls to default and does
     * nothing.
     */
    private View.OnClickListener homeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.button_home:

                    finish();
                    break;

                default:
                    break;
            }
        }
    };
}
