/*
 * Lets the user pick a coin package and start a purchase. onCreate wires the views and the shared
 * listener q, then requestUserInfo loads the user's coin balance. Only after that succeeds does
 * requestCoinList inflate one row per product and select the first. The charge button slides in a
 * payment method panel. Pressing either method button sets paymentMethod, and requestCharge then
 * hands the URL-encoded user key, product key, method and platform to PaymentWebViewActivity. One
 * PaymentAnimation instance is created when the panel opens, and the tap and fling listeners reuse
 * it to slide the panel away.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.CoinProduct;
import com.elterio.me.hottel.server.JsonArrayRequest;
import com.elterio.me.hottel.server.JsonObjectRequest;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.UserProfile3;
import com.elterio.me.hottel.widget.LoadingDialog;
import com.elterio.me.hottel.widget.PaymentAnimation;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoinChargeActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private LoadingDialog loadingDialog;
    private View paymentLayout;
    private View backgroundLayout;
    private View methodLayout;
    private LinearLayout coinLayout;
    private ImageView imageView;
    private TextView userCoinText;
    /**
     * Parallel to the server product list: index i holds the row for product i and matches the tag
     * set on that row's view. It stays null until the coin list arrives.
     */
    private CoinItemView[] coinItems;
    private CheckBox agreementCheckBox;
    private TextView agreementText;
    /**
     * Index into coinItems of the checked product. It is null until the list loads, and
     * requestCharge does nothing while it is null.
     */
    private Integer selectedIndex;
    private String userKey;
    private long userCoin;
    /**
     * Set by the bank or paypal button just before requestCharge reads it, so it holds the last
     * method pressed.
     */
    private String paymentMethod;
    /**
     * Created each time the charge button opens the panel. The hide listeners flip it with
     * setShow(false) and replay it, so they rely on the panel having been opened first.
     */
    private PaymentAnimation paymentAnimation;

    /**
     * Shared click handler for coin rows, the charge button and both payment method buttons,
     * dispatched on view id.
     */
    private View.OnClickListener q=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_coin:
                    // The tag is the row's list position, set when requestCoinList inflated it.
                    Integer index=(Integer)v.getTag();
                    selectCoin(index);
                    break;
                case R.id.button_charge:
                    // Move the payment method panel below the screen and slide it in
                    FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)methodLayout.getLayoutParams();
                    // A negative margin equal to the panel height shifts the panel down by its
                    // full height; for example, a 480 px panel gets bottomMargin -480.
                    params.bottomMargin=methodLayout.getHeight()*-1;
                    methodLayout.setLayoutParams(params);
                    methodLayout.requestLayout();
                    paymentAnimation=new PaymentAnimation(paymentLayout,backgroundLayout,methodLayout,true);
                    methodLayout.startAnimation(paymentAnimation);
                    // Made visible after the animation starts; the tap and fling listeners test
                    // this visibility to decide whether to hide the panel.
                    methodLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.button_bank:
                    // The method string is sent as the type parameter; these two values are the
                    // only ones this screen produces.
                    paymentMethod="vbank";
                    requestCharge();
                    break;
                case R.id.button_paypal:
                    paymentMethod="instant_billing";
                    requestCharge();
                    break;
            }
        }
    };

    /**
     * Refuses to proceed unless the agreement box is checked and shows a notice instead. With the
     * box checked it still needs the product list and a selection, and otherwise returns silently.
     */
    private void requestCharge() {
        if (agreementCheckBox.isChecked()) {
            if (coinItems==null || selectedIndex==null) return;
            // Looks up the selected product's payment key, which identifies the package in the
            // request body.
            String coinKey=coinItems[selectedIndex].mCoinCharge.getPaymentKey();
            // The whole form body travels as one string extra, and this activity does not wait for
            // a result.
            startActivity(new Intent(this,PaymentWebViewActivity.class).putExtra("payment_purchase",encodeRequestParams(userKey,coinKey,paymentMethod)));
        } else {
            Toast.makeText(this,R.string.purchase_agreement_notice,Toast.LENGTH_SHORT).show();
        }
    }

    // Builds the URL-encoded form body for a coin charge request
    private String encodeRequestParams(String user_key,String coin_key,String type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_key",user_key);
        params.put("coin_key",coin_key);
        params.put("type",type);
        // The os value is fixed, so the body carries four keys.
        params.put("os","android");

        StringBuilder builder=new StringBuilder("");
        int i=0;
        // HashMap iteration order is unspecified, so the key order in the output may vary; only
        // the separator logic depends on position.
        Iterator<Map.Entry<String, String>> item = HottelUtil.checkHashMapParams(params).entrySet().iterator();
        while (item.hasNext()) {
            Map.Entry<String, String> entry = item.next();
            try {

                // The first entry is written bare and each later one is prefixed with &, giving
                // for example os=android&type=vbank&user_key=…&coin_key=… for four entries.
                if (i==0) {
                    builder.append(URLEncoder.encode(entry.getKey(), "utf-8") + "="+URLEncoder.encode(entry.getValue(), "utf-8"));
                } else {
                    builder.append("&"+URLEncoder.encode(entry.getKey(), "utf-8") + "="+URLEncoder.encode(entry.getValue(), "utf-8"));
                }

            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a required charset on Java platforms, so this branch only logs; a pair
                // that failed here would be left out of the body.
                e.printStackTrace();
            }
            // Removes each entry from the map returned by checkHashMapParams once it is written,
            // so that map is empty when the loop ends.
            item.remove();
            i++;
        }
        String data=builder.toString();
        Logger2.v(Logger2.LogLevel.U, "requestCoinCharge " + data);

        return data;
    }

    /**
     * Updates the selection and checks only the matching row's box, unchecking all others;
     * selectedIndex==i unboxes the Integer.
     */
    private void selectCoin(Integer index) {
        selectedIndex=index;
        for (int i=0; i<coinItems.length; i++) {
            coinItems[i].mCheckBox.setChecked(selectedIndex==i);
        }
    }

    /**
     * First step of the load chain: shows the loading dialog and posts the stored user key. The
     * dialog stays up until requestCoinList finishes or an error ends the chain here.
     */
    private void requestUserInfo() {
        loadingDialog.show();

        final String user_key = HottelUtil.getPreference().getStringPreferences("user_key", "");

        HashMap<String, String> params = new HashMap<>();
        params.put("user_key",user_key);
        String url = HottelServerApi.getUrlUserInformation();

        JsonObjectRequest userInfoRequest = new JsonObjectRequest(Request.Method.POST, url, HottelUtil.checkHashMapParams(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // Parses with the shared Gson. A malformed body throws JsonSyntaxException,
                    // which dismisses the dialog and stops before the product list is requested.
                    UserProfile3 userProfile = HottelServerApi.getGson().fromJson(response.toString(), UserProfile3.class);

                    userCoin = userProfile.getUserInformation().getCoin();
                    // The balance is stored before the list request so that the list response can
                    // display it.
                    requestCoinList();
                } catch (JsonSyntaxException e) {
                    loadingDialog.dismiss();
                    Toast.makeText(CoinChargeActivity.this, "user info error" + e.toString(),Toast.LENGTH_SHORT).show();
                }

            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure dismisses the dialog and shows the error text; the product
                // list is then never loaded.
                loadingDialog.dismiss();
                Logger2.v(Logger2.LogLevel.U, "userInfoRequest VolleyError " + error.toString());
                Toast.makeText(CoinChargeActivity.this, getString(R.string.error_network)+System.getProperty("line.separator")+error.toString(),Toast.LENGTH_SHORT).show();
            }
        });
        GlobalApplication.getInstance().addToRequestQueue(userInfoRequest, HottelServerApi.getTagUserInfo());
    }

    /**
     * Second step: fetches the products, builds the rows and dismisses the loading dialog started
     * by requestUserInfo.
     */
    private void requestCoinList() {
        String url = HottelServerApi.getUrlSalesCoin();
        JsonArrayRequest salesCoin = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                loadingDialog.dismiss();
                // TypeToken keeps the ArrayList<CoinProduct> element type, which a plain class
                // literal would lose to erasure.
                Type type = new TypeToken<ArrayList<CoinProduct>>(){}.getType();
                ArrayList<CoinProduct>coins = HottelServerApi.getGson().fromJson(response.toString(), type);
                coinItems=new CoinItemView[coins.size()];
                LayoutInflater inflater=getLayoutInflater();

                for (int i=0; i<coins.size(); i++) {
                    CoinItemView coinItem=new CoinItemView();
                    coinItem.mCoinCharge=coins.get(i);
                    // Inflated with attachToRoot false so the container's layout params apply; the
                    // row is added explicitly below.
                    coinItem.mViewCoinCharge=inflater.inflate(R.layout.view_coin,coinLayout,false);
                    coinItem.mViewCoinCharge.setOnClickListener(q);
                    // Stores position i so the click handler can map the row back to coinItems[i].
                    coinItem.mViewCoinCharge.setTag(i);

                    coinItem.mCheckBox=(CheckBox)coinItem.mViewCoinCharge.findViewById(R.id.checkbox_coin_charge);
                    coinItem.mTextViewPrice=(TextView)coinItem.mViewCoinCharge.findViewById(R.id.textview_coin_charge_price);
                    coinItem.mTextViewBonus=(TextView)coinItem.mViewCoinCharge.findViewById(R.id.textview_coin_charge_bonus);

                    // Price and coin amount are each formatted by convertCurrency into the
                    // coin_charge_price string.
                    coinItem.mTextViewPrice.setText(getString(R.string.coin_charge_price,HottelUtil.convertCurrency(coinItem.mCoinCharge.getPrice()),HottelUtil.convertCurrency(coinItem.mCoinCharge.getCoin())));
                    coinItem.mTextViewBonus.setText(coinItem.mCoinCharge.getBonus());

                    coinItems[i]=coinItem;

                    coinLayout.addView(coinItem.mViewCoinCharge);
                }
                // Preselects the first product so a charge can start without tapping a row.
                selectCoin(0);
                userCoinText.setText(getString(R.string.coin2,HottelUtil.convertCurrency(userCoin)));
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.e(Logger2.LogLevel.U, "onErrorResponse " + error.toString());
                // On failure only the dialog is dismissed; coinItems stays null, so requestCharge
                // returns without acting.
                loadingDialog.dismiss();
            }
        });

        GlobalApplication.getInstance().addToRequestQueue(salesCoin, HottelServerApi.getTagSalesCoin());
    }

    /**
     * Turns the two emphasised substrings of the agreement text into clickable TermsSpans that
     * open the terms and privacy pages.
     */
    private SpannableString buildAgreementText() {
        int color=getResources().getColor(R.color.purchase_agreement_emphasis);
        String text=getString(R.string.purchase_agreement);
        String text01=getString(R.string.purchase_agreement_01);
        String text02=getString(R.string.purchase_agreement_02);

        SpannableString spannableString=new SpannableString(text);

        // indexOf gives -1 when the substring is absent, and that link is then skipped. For
        // example, a 5-character text01 found at 11 spans characters 11 to 16.
        int index01=text.indexOf(text01);
        if (index01>=0) {
            spannableString.setSpan(new TermsSpan(getString(R.string.setting_terms),"http://service.example/view3/terms",color),index01,index01+text01.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int index02=text.indexOf(text02);
        if (index02>=0) {
            spannableString.setSpan(new TermsSpan(getString(R.string.setting_privacy),"http://service.example/view3/privacy",color),index02,index02+text02.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the exit transition after finishing, mirroring the entry transition set in
        // onCreate.
        overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance closes itself instead of rebuilding, so this screen never resumes
        // from saved state.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
        setContentView(R.layout.activity_coin_charge);

        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView title = (TextView)findViewById(R.id.toolbar_title);
        title.setText(R.string.coin_charge_title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadingDialog = new LoadingDialog(this);
        // Shown here and again in requestUserInfo; it is dismissed when the load chain ends.
        loadingDialog.show();

        findViewById(R.id.button_charge).setOnClickListener(q);
        paymentLayout=findViewById(R.id.layout_payment);
        backgroundLayout=findViewById(R.id.layout_background);
        methodLayout=findViewById(R.id.layout_method);
        coinLayout=(LinearLayout)findViewById(R.id.layout_coin);
        userCoinText=(TextView)findViewById(R.id.textview_coin_user);

        float density = getResources().getDisplayMetrics().densityDpi;

        if (density>320) {
        }
        imageView=(ImageView)findViewById(R.id.imageview);

        findViewById(R.id.button_bank).setOnClickListener(q);
        findViewById(R.id.button_paypal).setOnClickListener(q);

        agreementCheckBox=(CheckBox)findViewById(R.id.checkbox_agreement);
        // The agreement starts checked, so requestCharge proceeds unless the user unchecks it.
        agreementCheckBox.setChecked(true);

        agreementText=(TextView)findViewById(R.id.textview_agreement);
        agreementText.setText(buildAgreementText());
        // LinkMovementMethod is what lets the ClickableSpans receive taps.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        final GestureDetector tapDetector=new GestureDetector(this,new PaymentTapListener());
        View.OnTouchListener tapTouchListener=new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return tapDetector.onTouchEvent(event);
            }
        };
        // Taps on the payment scroll area hide an open method panel.
        findViewById(R.id.scroll_payment).setOnTouchListener(tapTouchListener);

        final GestureDetector flingDetector=new GestureDetector(this,new PaymentFlingListener());
        View.OnTouchListener flingTouchListener=new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return flingDetector.onTouchEvent(event);
            }
        };
        // Flings on the panel itself can dismiss it.
        methodLayout.setOnTouchListener(flingTouchListener);

        // Read once here for requestCharge; requestUserInfo reads the same preference separately.
        userKey = HottelUtil.getPreference().getStringPreferences("user_key", "");
        requestUserInfo();
    }

    // Hides the payment method panel on a tap outside it
    class PaymentTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Checks visibility first, so a tap while the panel is closed does nothing.
            if (methodLayout.getVisibility()==View.VISIBLE) {
                paymentAnimation.setShow(false);
                methodLayout.startAnimation(paymentAnimation);
                methodLayout.setVisibility(View.INVISIBLE);
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    // Hides the payment method panel on a downward fling
    class PaymentFlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A positive velocityY is a downward fling in pixels per second. A fling at 450 hides
            // the panel, while a slow one at 200 or any upward fling, which is negative, leaves it
            // open.
            if (velocityY>300 && methodLayout.getVisibility()==View.VISIBLE) {
                paymentAnimation.setShow(false);
                methodLayout.startAnimation(paymentAnimation);
                methodLayout.setVisibility(View.INVISIBLE);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start and stop reports are paired across onStart and onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Bundles one product with its inflated row and that row's child views.
     */
    private class CoinItemView {
        public CoinProduct mCoinCharge;
        public View mViewCoinCharge;
        public CheckBox mCheckBox;
        public TextView mTextViewPrice;
        public TextView mTextViewBonus;
    }

    /**
     * Link span that opens WebViewActivity with its title and URL, and draws in the emphasis color
     * without an underline.
     */
    private class TermsSpan extends ClickableSpan {
        private String title;
        private String url;
        private int color;

        public TermsSpan(String title,String url,int color) {
            this.title=title;
            this.url=url;
            this.color=color;
        }

        @Override
        public void onClick(View widget) {
            Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
            i.setClass(getApplicationContext(), WebViewActivity.class);
            i.putExtra("title", title);
            i.putExtra("url", url);
            startActivity(i);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(false);
        }
    }
}
