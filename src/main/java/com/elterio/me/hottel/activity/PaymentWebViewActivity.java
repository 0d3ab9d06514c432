/*
 * Hosts the payment gateway in a WebView and reacts to where it navigates. onCreate shows a
 * loading dialog and posts the prepared form from the "payment_purchase" extra. WebClient then
 * closes the dialog as each page finishes and ends the activity on a "closed" page. On a page
 * containing "paid=1" it logs the purchase and, for a rocket checkin, broadcasts the stay dates.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.FacebookPurchaseLogger;
import com.elterio.me.hottel.Hotel;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.widget.LoadingDialog;

/**
 * The payment gateway page: posts the form PaymentActivity (or CoinChargeActivity) built to the gateway
 * address (setting payment_gateway_url) and follows its page hooks as CreditcardWebViewActivity does:
 * "loading_finish", "closed", and the result page "paid=1" for a paid booking (its analytics transaction and Facebook purchase log).
 */
public class PaymentWebViewActivity extends AppCompatActivity {

    private LoadingDialog loadingDialog;

    private class WebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs on every finished page, not only the first one.
            loadingDialog.dismiss();
            if (url.endsWith("closed")) {
                finish();
            } else if (url.contains("paid=1")) {
                // Gson returns null when the extra is missing, and a null record skips both logs
                // below.
                Hotel purchase = HottelServerApi.getGson().fromJson(getIntent().getStringExtra("ga_purchage_detail"), Hotel.class);
                if (purchase != null) {
                    AnalyticsTracker.measureTransaction(PaymentWebViewActivity.this, purchase, "payment");
                    FacebookPurchaseLogger.createInstance(PaymentWebViewActivity.this).purchased(purchase);
                }
                if (getIntent().getBooleanExtra("payment_hotel_rocketcheckin", false)) {
                    // setPackage limits the broadcast to this app's own receivers; each date
                    // defaults to 0 when its extra is absent.
                    sendBroadcast(new Intent(HottelUtil.ACTION_ROCKET_PAY_FINISH_RECEIVE).setPackage(getPackageName())
                            .putExtra("payment_checkin", getIntent().getLongExtra("payment_checkin", 0))
                            .putExtra("payment_checkout", getIntent().getLongExtra("payment_checkout", 0)));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_webview);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebClient());
        // The extra holds the already encoded form body, and its bytes are sent as the POST data.
        webView.postUrl(getString(R.string.payment_gateway_url), getIntent().getStringExtra("payment_purchase").getBytes());
    }
}
