/*
 * Hosts a web page in a WebView under a toolbar and reacts to the page by inspecting each URL that
 * finishes loading. WebClient tests a finished URL in this order: suffixes that dismiss the dialog
 * or close the screen, a single injection of the user key on the page's own host, hash markers
 * that open an external target or a YouTube video (debounced by 300 ms), and a registration result
 * that is reported to analytics. A coin-purchase scheme is intercepted to start CoinChargeActivity
 * for a result, and its return closes this screen as well. onCreate also resizes the content
 * layout as the soft keyboard appears and disappears. The back key either steps back through
 * WebView history or signals the page, depending on intent flags.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeIntents;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.widget.LoadingDialog;

import org.json.JSONObject;

public class CreditcardWebViewActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private LoadingDialog loadingDialog;

    /**
     * Plays the reverse of the slide-in from onCreate. Every close in this class, including the
     * "closed" URL and onActivityResult, goes through here.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 8001 is the request code used for CoinChargeActivity in shouldOverrideUrlLoading. Any
        // return from it closes this screen, whatever the resultCode.
        if (requestCode == 8001) {
            finish();
        }
    }

    private WebView webView;
    private String userKey;
    /**
     * Host of the starting URL. The user key is injected only into pages from this host.
     */
    private String pageHost;
    private boolean fromHistory;
    private boolean fromMagazine;
    /**
     * One timestamp serves both the external-link branch and the YouTube branch, so a trigger in
     * either one also holds off the other for 300 ms.
     */
    private long lastExternalLinkTime;
    /**
     * Sent as the label of the registration analytics event.
     */
    private String gaFromType;

    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.getId();
        }
    };


    private class WebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The suffix checks come first, so a URL that matches them skips key injection and
            // every hash check.
            if (url.endsWith("loading_finish")) {
                loadingDialog.dismiss();
            } else if (url.endsWith("closed")) {
                finish();
            } else {
                // Setting userKey to null limits injection to the first matching page.
                // JSONObject.quote turns the key into an escaped JavaScript string literal. The
                // return also skips the dialog dismissal at the end for this load.
                if (userKey != null && userKey.length() > 0 && isPageHost(url)) {
                    webView.loadUrl("javascript:new function() {window.user_key=" + JSONObject.quote(userKey) + ";}");
                    userKey = null;
                    return;
                }

                int externalIndex = url.indexOf("#open_external:");
                if (externalIndex >= 0) {
                    long currentTime = System.currentTimeMillis();
                    // For example, if the same hash URL finishes at 1000 ms and again at 1200 ms,
                    // the second gap is 200, which is not over 300, so it is ignored. The
                    // timestamp is updated even when a load is ignored, so loads every 200 ms keep
                    // being suppressed.
                    if (currentTime - lastExternalLinkTime > 300) {
                        // Everything after the marker is the target. For example,
                        // "...#open_external:market:abc" gives "market:abc", which goes to
                        // HottelUtil.marketLink. A target with neither prefix is dropped.
                        String externalUrl = url.substring(externalIndex + "#open_external:".length());
                        if (externalUrl.startsWith("kakaolink")) {
                            HottelUtil.kakaoLink(CreditcardWebViewActivity.this, externalUrl);
                        } else if (externalUrl.startsWith("market")) {
                            HottelUtil.marketLink(CreditcardWebViewActivity.this, externalUrl);
                        }
                    }
                    lastExternalLinkTime = currentTime;
                } else {
                    int youtubeIndex = url.indexOf("#youtube=");
                    if (youtubeIndex >= 0) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastExternalLinkTime > 300) {
                            String videoId = url.substring(youtubeIndex + "#youtube=".length());
                            // When no app can resolve the play intent, nothing opens, but the
                            // timestamp below is still updated.
                            if (YouTubeIntents.canResolvePlayVideoIntent(CreditcardWebViewActivity.this)) {
                                Intent intent = YouTubeIntents.createPlayVideoIntentWithOptions(CreditcardWebViewActivity.this, videoId, true, true);
                                startActivity(intent);
                            }
                        }
                        lastExternalLinkTime = currentTime;
                    } else  {
                        int registerDoneIndex = url.indexOf("register_done?result=");
                        if (registerDoneIndex >= 0) {
                            String key = "result=";
                            // The value is everything after the first "result=" up to the end of
                            // the URL. For example, "register_done?result=1" gives "1", while
                            // "result=1&x=2" gives "1&x=2", which does not equal "1" and sends no
                            // event.
                            int resultIndex = url.indexOf(key);
                            String resultValue = url.substring(resultIndex + key.length());
                            Logger2.v(Logger2.LogLevel.U, "resultValue " + resultValue);
                            if (resultValue.equalsIgnoreCase("1")) {
                                AnalyticsTracker.GA_eventTracker(CreditcardWebViewActivity.this, getString(R.string.ga_menu_creditcard),
                                        "신용카드관리", "카드등록_경로", gaFromType, -1L);
                            }
                        }
                    }
                }
            }
            // Runs on every path through this method except the key-injection return.
            loadingDialog.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both scheme prefixes are accepted. Returning true stops the WebView from loading the
            // URL; every other URL gets the default handling.
            if (url.startsWith("kakaoYOUR_KAKAO_APP_KEYp://purchase_coin_start")
                    || url.startsWith("kakaoYOUR_KAKAO_APP_KEY://purchase_coin_start")) {
                Intent intent = new Intent(CreditcardWebViewActivity.this, CoinChargeActivity.class);
                startActivityForResult(intent, 8001);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Compares hosts without regard to case. A URL with no host, or a null pageHost, gives false.
     */
    private boolean isPageHost(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(pageHost);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance closes instead of reloading the page.
        if (savedInstanceState != null) {
            finish();
        } else {
            overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_creditcard_webview);
            toolbar = (Toolbar)findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            TextView titleText = (TextView)findViewById(R.id.toolbar_title);
            titleText.setText(getIntent().getStringExtra("title"));
            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CreditcardWebViewActivity.this.onBackPressed();
                }
            });

            loadingDialog = new LoadingDialog(this);

            String url = getIntent().getStringExtra("url");
            // With no url, the WebView is never set up and a static tutorial image in a scroll
            // view is shown instead. In that case the keyboard listener is never added and webView
            // stays null.
            if (url != null && url.length() > 0) {
                loadingDialog.show();
                fromHistory = getIntent().getBooleanExtra("history", false);
                fromMagazine = getIntent().getBooleanExtra("magazine", false);
                userKey = getIntent().getStringExtra("user_key");
                pageHost = Uri.parse(url).getHost();
                gaFromType = getIntent().getStringExtra("ga_from_type");

                contentLayout = findViewById(R.id.layout_content);

                webView = (WebView) findViewById(R.id.webview);
                webView.setWebViewClient(new WebClient());
                webView.setWebChromeClient(new WebChromeClient());
                // Turns off the cache so each visit fetches the page again.
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setJavaScriptEnabled(true);

                // Third-party cookies and the mixed-content mode are set only on Lollipop and
                // later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }

                webView.loadUrl(url);
                rootView = getWindow().getDecorView().getRootView();
                // Resizes the content when the soft keyboard shows or hides
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootView.getRootView().getHeight();
                        // keypadHeight is whatever part of the screen the visible frame does not
                        // cover. For example, on a 1920 screen a frame from 60 to 1920 gives 60;
                        // with the keyboard up, a frame from 60 to 1120 gives 860.
                        int keypadHeight = screenHeight - (r.bottom - r.top);

                        // The first measurement is stored as keyboardOffset and added back on
                        // later resizes, so the inset present at the first layout (60 in the
                        // example) is not counted as keyboard.
                        if (!keyboardOffsetCaptured) {
                            keyboardOffsetCaptured = true;
                            keyboardOffset = keypadHeight;
                        }

                        // A gap over a third of the screen counts as the keyboard. In the example,
                        // 860 is more than 640, so the height becomes 1920 - 860 + 60 = 1120.
                        if (keypadHeight > screenHeight / 3) {
                            // The height is reset only when the gap changes. requestLayout brings
                            // another layout pass and this listener runs again, so without this
                            // check the work would repeat on every pass.
                            if (keypadHeight != lastKeyboardHeight) {
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
                                params.height = screenHeight - keypadHeight + keyboardOffset;
                                contentLayout.requestLayout();
                                lastKeyboardHeight = keypadHeight;
                            }
                        } else {
                            if (keypadHeight != lastKeyboardHeight) {
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
                                // With the keyboard hidden, the content gets the full root height
                                // again.
                                params.height = screenHeight;
                                contentLayout.requestLayout();
                                lastKeyboardHeight = keypadHeight;
                            }
                        }
                    }
                });
            } else {
                ImageView imageView = (ImageView)findViewById(R.id.imageview);
                imageView.setImageResource(R.drawable.img_reservation_tutorial);
                findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
            }
        }
    }

    private View rootView;
    private View contentLayout;
    private double lastKeyboardHeight;
    private int keyboardOffset;
    /**
     * Stays false until the first global layout sets keyboardOffset.
     */
    private boolean keyboardOffsetCaptured;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the history flag, back steps through WebView history while it can. Otherwise, with
        // the magazine flag, it sets the page hash to history_back and stays here. In every other
        // case the default handling runs, including when history is empty.
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fromHistory && webView.canGoBack()) {
                webView.goBack();
                ret = true;
            } else if (fromMagazine) {
                webView.loadUrl("javascript:new function() {document.location.hash='history_back'}");
                ret = true;
            }
        }
        if (ret) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
