/*
 * Shows a web page in a WebView, with a loading dialog and a close button. set() must be called
 * before the fragment's activity is created, because onActivityCreated reads url and
 * closeListener. The page loads with JavaScript on and caching off, and PopupWebViewClient hides
 * the dialog when a page finishes loading.
 */
package com.elterio.me.hottel.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.widget.LoadingDialog;

public class EventPopupFragment extends Fragment {

    private WebView webView;
    private String url;
    private LoadingDialog loadingDialog;

    private Button closeButton;
    private View.OnClickListener closeListener;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.show();

        closeButton = (Button) getView().findViewById(R.id.button_eventpopup);
        closeButton.setOnClickListener(closeListener);

        webView = (WebView) getView().findViewById(R.id.webview);
        webView.setWebViewClient(new PopupWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_eventpopup, container, false);
    }

    /**
     * Stores the close handler and the page address; neither is read until onActivityCreated.
     */
    public void set(View.OnClickListener v, String url) {
        this.url = url;
        this.closeListener = v;
    }

    private class PopupWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // A finished URL ending in "closed" fires the close button's listener, as if the user
            // had tapped it.
            if(url.endsWith("loading_finish")) {
                loadingDialog.dismiss();
            }else if(url.endsWith("closed")){
                closeButton.performClick();
            }

            // The dialog is dismissed after every finished page, whatever its URL.
            loadingDialog.dismiss();

        }
    }
}
