/*
 * Runs the room payment screen. It reads the booking from the launching intent: hotel, room,
 * dates, price and coin tiers. It then loads the user's coin balance, promotions and saved cards
 * from the server, and the user picks a payment method, a coin amount and, for business users, a
 * business account. Whenever coins, method or promotion change, updatePromotionForMethod and
 * updatePriceViews recompute the price from the shared coin, charge and promotion fields. Pressing
 * pay validates the payer fields and then goes through a confirm panel, a signature panel, or
 * dialogs for SEOS key setup and rocket check-in. Confirming posts a booking check and, with the
 * returned payment key, opens the payment web view and closes this screen.
 */
package com.elterio.me.hottel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.ParseInstallation;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.Hotel;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.CreditcardPagerAdapter;
import com.elterio.me.hottel.callback.PhoneCodeItemListener;
import com.elterio.me.hottel.callback.TypeItemSelectedListener;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.server.BookingRequest;
import com.elterio.me.hottel.server.CheckInOut;
import com.elterio.me.hottel.server.CoinAmount;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.JsonArrayRequest;
import com.elterio.me.hottel.server.PaymentCard;
import com.elterio.me.hottel.server.PaymentKeyResponse;
import com.elterio.me.hottel.server.Promotion2;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.UserInfo;
import com.elterio.me.hottel.server.UserProfile3;
import com.elterio.me.hottel.service.SeosService;
import com.elterio.me.hottel.widget.LoadingDialog;
import com.elterio.me.hottel.widget.SignatureView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.elterio.me.hottel.Logger2.LogLevel.U;

/**
 * Also receives selection callbacks from the phone code picker and the business type list, which
 * both run as fragments in the layout_fragment container. Most state lives in fields that the
 * click handler, the network callbacks and the price helpers read and write in turn, so call order
 * matters: coin state must be settled before updatePriceViews, and the selected method before
 * updatePromotionForMethod.
 */
public class PaymentActivity extends BaseActivity implements PhoneCodeItemListener, TypeItemSelectedListener {

    private EditText payerNameInput;
    private EditText payerPhoneInput;
    private EditText payerBirthInput;

    private TextView hotelNameText;
    private TextView roomNameText;
    private TextView checkinText;
    private TextView checkoutText;
    private TextView stayDayText;
    private TextView afterTimeText;
    private TextView signatureAfterText;
    private TextView originalPriceText;
    private TextView coinUseText;
    private TextView availableCoinText;
    private TextView paymentAmountText;
    private Toolbar toolbar;
    private TextView phoneCodeText;
    private View phoneCodeContainer;

    private View paymentMethodLayout;
    /**
     * True while the phone code picker fragment is shown; onBackPressed and the overlay click
     * check it before removing the fragment.
     */
    private boolean phoneCodeShown;

    private View hottelPayButton;
    private View creditcardButton;
    private View bankButton;
    private View payAppButton;
    private View mobilePayButton;

    private View paymentLayout;
    private View backgroundLayout;
    private View useCoinLayout;
    private View confirmLayout;
    private View signatureLayout;

    private EditText businessCommentInput;
    private View businessCommentLayout;


    private View businessFragmentContainer;
    private TextView dropdownTitle;
    private View dropdownTitleLayout;
    private View dropdownDivider;
    private View dropdownLayout;
    private ImageView dropdownArrow;
    /**
     * True while the business type fragment is shown; onBackPressed and the dropdown click use it
     * to choose between opening and closing.
     */
    private boolean dropdownOpen;
    private int dropdownHeight;
    /**
     * The selected account: the personal customer type string, or a business id chosen in the
     * dropdown. applyCreditcardList filters the saved cards by it.
     */
    private String businessType = "";
    private boolean isBusiness;
    /**
     * Number of rows in the business dropdown: one per business id, plus one more.
     */
    private int businessCount;

    private View coinParentLayout;
    private View promotionLayout;
    private TextView promotionTitle;
    private TextView promotionText;
    private RadioButton hottelPayRadio;
    private RadioButton creditcardRadio;
    private RadioButton bankRadio;
    private RadioButton payAppRadio;
    private RadioButton radioMobilePay;

    private TextView hottelPayLabel;
    private TextView creditcardLabel;
    private TextView bankLabel;
    private TextView payAppLabel;
    private TextView mobilePayLabel;

    private SignatureView signatureView;

    /**
     * Booking summary parsed from the launching intent. It is updated with charge, coin use,
     * payment key and method, then passed to the web view as JSON and to the analytics calls.
     */
    private Hotel purchaseDetail;

    private String userKey;
    private String roomId;

    private String payerName;
    private String payerPhone;
    private String payerBirth;

    /**
     * Price before any discount, from the intent. discountAmount is originalPrice minus price, so
     * originalPrice minus discountAmount gives back the sale price.
     */
    private long originalPrice;
    private long discountAmount;
    /**
     * Sale price from the intent, and the base for the all-coins tier and for promotion ratios.
     */
    private long price;
    /**
     * Coin amount currently applied, in the same units as the threshold fields. resetCoin moves it
     * back into coinBalance and sets it to zero.
     */
    private long usedCoin;
    /**
     * Coins still free to spend: the server balance minus usedCoin. While a tier is selected,
     * balance plus usedCoin stays equal to the user's total.
     */
    private long coinBalance;
    /**
     * Amount left to pay after coins and promotion, never below zero. updatePriceViews computes
     * it, and onPayClicked routes on whether it is above zero.
     */
    private long charge;

    /**
     * Coin tiers for the four coin buttons. The first three are the intent's coin amounts times
     * ten; thresholdAll comes from the fourth entry's calculateCoin on the sale price.
     */
    private long threshold500;
    private long threshold1000;
    private long threshold2000;
    private long thresholdAll;

    private View button500;
    private View button1000;
    private View button2000;
    private View buttonAll;
    private CheckBox checkBox500;
    private CheckBox checkBox1000;
    private CheckBox checkBox2000;
    private CheckBox checkBoxAll;
    private TextView text500;
    private TextView text1000;
    private TextView text2000;
    private TextView textAll;

    private CreditcardPagerAdapter creditcardAdapter;
    private ViewPager creditcardPager;
    /**
     * Cards returned by the server, plus one trailing placeholder card added in
     * requestCreditcards. applyCreditcardList filters this list for the pager, and
     * checkoutWithCard searches it by card id.
     */
    private ArrayList<PaymentCard> creditcards = new ArrayList<>();

    /**
     * Maps a card type number to its card image drawable; filled in onCreate. A type missing from
     * the map leaves the signature panel's card icon unchanged.
     */
    private HashMap<Integer, Integer> cardTypeIcons;

    private final String businessFragmentTag = "businessFragment";

    /**
     * Promotion image views keyed by promotion position string. onCreate registers only the key
     * "41", so promotions at any other position get no image.
     */
    private HashMap<String, ImageView> cardImageViews;
    /**
     * Discount from the promotion matching the current method, or zero; updatePriceViews subtracts
     * it from the charge.
     */
    private long promotionDiscount;
    /**
     * Id of the matching promotion sent with the booking request, or null when none matches.
     */
    private String promotionId;
    /**
     * Saved card chosen for billing, or null for the other methods; used by checkoutWithCard and
     * the booking request.
     */
    private String cardId;
    /**
     * Signature captured in the signature panel and sent with the booking request. It is set only
     * when the signature confirm button is pressed.
     */
    private String signatureData;
    private ArrayList<Promotion2> promotions;

    /**
     * Selected method code sent to the server: billing for a saved card, wcard, vbank,
     * instant_billing, mobile, or free when coins cover the whole charge.
     */
    private String paymentMethod;
    /**
     * Once usedCoin reaches this value, updatePriceViews treats the sale price as fully paid by
     * coins. It is set equal to thresholdAll.
     */
    private long maxCoinUse;
    /**
     * Multiplier from coin units to price units in the charge formula; loadPaymentInfo sets it to
     * 1.
     */
    private long coinUnit;
    private String businessComment;
    /**
     * SEOS setup id read from preferences once endpoint setup is complete, otherwise null; sent
     * with the booking request.
     */
    private String seosSetupId;

    private View rocketBirthLayout;
    private View rocketInfoLayout;
    /**
     * Whether the hotel uses rocket check-in, from the intent. In that mode only the saved-card
     * method is offered, a birth date is required, and the SEOS and rocket confirm dialogs run
     * before signing.
     */
    private boolean rocketCheckin;
    private TextView rocketCreditInfo;
    private LoadingDialog waitingDialog;

    private final int animationDurationLong = 300;
    private final int animationDurationShort = 250;

    /**
     * Request codes for the SEOS setup dialog, the need-card dialog and the rocket confirm dialog,
     * matched in onActivityResult. Card registration uses the literal 9001.
     */
    private final int requestSeosSetup = 2001;
    private final int requestNeedCard = 2003;
    private final int requestRocketConfirm = 2004;

    /**
     * Local broadcast receiver waiting for SEOS setup to finish. registerSeosReceiver creates it
     * once and onPause unregisters it.
     */
    private BroadcastReceiver seosReceiver;

    /**
     * Shows the loading dialog only when it exists and is not already visible, so several requests
     * do not stack show calls.
     */
    private void showWaitingDialog() {
        if (waitingDialog != null && !waitingDialog.isShowing()) {
            waitingDialog.show();
        }
    }

    /**
     * Dismisses the loading dialog if it is showing. Otherwise it only logs the call, first
     * creating a dialog when none exists.
     */
    private void hideWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        } else {
            if (waitingDialog == null) {
                Logger2.e(U, "cancelWaitingDialog weired");
                waitingDialog = new LoadingDialog(GlobalApplication.getInstance());
                waitingDialog.dismiss();
            } else {
                Logger2.e(U, "cancelWaitingDialog weired not showing");
            }
        }
    }

    /**
     * Builds the form-encoded query for the payment web view. Each key and value is URL-encoded as
     * UTF-8 and pairs are joined by "&", with none before the first; a name "A B" becomes
     * name=A+B. The os field is always sent as android, and birth is left out when null. Pair
     * order follows the map's iteration order, which HashMap does not fix.
     */
    private String buildPurchaseQuery(String pKey, String userName, String phoneNumber, String birth, String os, String type, long useCoin, String memo) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pkey", pKey);
        params.put("name", userName);
        params.put("type", type);
        params.put("tel", phoneNumber);
        // Coin use arrives here already divided by ten by startPaymentWebView.
        params.put("used_coin", useCoin + "");
        params.put("os", "android");
        params.put("business_memo", memo);
        if (birth != null) {
            params.put("birth", birth);
        }

        StringBuilder httpQuery = new StringBuilder("");
        // index is 1 only for the first pair; that decides whether an "&" separator is prepended.
        int index = 1;
        Set set = HottelUtil.checkHashMapParams(params).entrySet();
        Iterator i = set.iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();

            try {
                if (index == 1) {
                    httpQuery.append(URLEncoder.encode((String) me.getKey(), "utf-8") + "="
                            + URLEncoder.encode((String) me.getValue(), "utf-8"));
                } else {
                    httpQuery.append("&" + URLEncoder.encode((String) me.getKey(), "utf-8") + "="
                            + URLEncoder.encode((String) me.getValue(), "utf-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            i.remove();
            index += 1;
        }

        String query = httpQuery.toString();

        Logger2.v(U, "requestPaymentPurchase " + query);

        return query;
    }

    /**
     * Turns a payment check HTTP status into a toast. Codes 500 through 504 each have their own
     * message; any other code shows nothing.
     */
    private void showPurchaseError(int error) {
        switch (error) {
            case 500:
                Toast.makeText(PaymentActivity.this, R.string.purchase_error_500, Toast.LENGTH_SHORT).show();
                break;

            case 501:
                Toast.makeText(PaymentActivity.this, R.string.purchase_error_501, Toast.LENGTH_SHORT).show();
                break;

            case 502:
                Toast.makeText(PaymentActivity.this, R.string.purchase_error_502, Toast.LENGTH_SHORT).show();
                break;

            case 503:
                Toast.makeText(PaymentActivity.this, R.string.purchase_error_503, Toast.LENGTH_SHORT).show();
                break;

            case 504:
                Toast.makeText(PaymentActivity.this, R.string.purchase_error_504, Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }

    /**
     * Toggles a coin tier. Choosing the tier already applied clears coins; any other tier is
     * applied only if balance plus current use covers it. Example: balance 3000, nothing used, tap
     * 1000 gives used 1000, balance 2000. Then tap 2000: 2000 plus 1000 covers it, resetCoin
     * restores 3000, result is used 2000, balance 1000. A tier that cannot be covered changes
     * nothing. The promotion and price are recomputed every time.
     */
    private void applyCoinSelection(long coinPrice, CheckBox buttonCheck) {
        if (usedCoin == coinPrice) {
            resetCoin();
        } else if (canCoverPrice(coinPrice)) {
            resetCoin();
            buttonCheck.setChecked(true);
            usedCoin = coinPrice;
            coinBalance -= usedCoin;
        }

        updatePromotionForMethod();
    }

    /**
     * Pops a panel into view over 300 ms. It scales from 30% to full size around its center with
     * an overshoot while fading from 60% to full opacity, and the backdrop fades in alongside.
     * Both views are made visible before animating, so they show even if the animation does not
     * run.
     */
    private void showLayouts(final View targetLayout, final View transparentLayout) {
        AnimationSet animSet = new AnimationSet(true);
        AlphaAnimation anim2 = new AlphaAnimation(0.6f, 1.0f);
        ScaleAnimation anim1 = new ScaleAnimation(.3f, 1.0f, .3f, 1.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animSet.addAnimation(anim1);
        animSet.addAnimation(anim2);
        animSet.setInterpolator(new OvershootInterpolator());
        animSet.setDuration(animationDurationLong);
        targetLayout.setVisibility(View.VISIBLE);
        targetLayout.startAnimation(animSet);

        // The same alpha animation, given a decelerate curve, drives the backdrop fade.
        anim2.setInterpolator(new DecelerateInterpolator());
        anim2.setDuration(animationDurationLong);
        transparentLayout.setVisibility(View.VISIBLE);
        transparentLayout.startAnimation(anim2);
    }

    /**
     * Fades a view in or out over 300 ms. A fade-in makes the view visible when the animation
     * starts. A fade-out sets it to GONE only when the animation ends, so the view stays on screen
     * during the fade.
     */
    private void fadeView(final View view, final boolean fadein) {
        AlphaAnimation anim;
        if (fadein) {
            anim = new AlphaAnimation(0.0f, 1.0f);
        } else {
            anim = new AlphaAnimation(1.0f, 0.0f);
        }
        anim.setDuration(animationDurationLong);
        view.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (fadein) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!fadein) {
                    view.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Opens the payment web view with the purchase query and booking data, then closes this
     * screen. Coin use is divided by ten to turn the on-screen tier back into the intent's coin
     * units: a tier of 500, built from a coin amount of 50, is sent as used_coin 50.
     */
    private void startPaymentWebView(String pkey, String memo) {
        long coinUse = usedCoin / 10;

        String query = buildPurchaseQuery(pkey, payerName, payerPhone, payerBirth, null, paymentMethod, coinUse, businessComment);

        Intent intent = new Intent(PaymentActivity.this, PaymentWebViewActivity.class);
        intent.putExtra("purchase_key", pkey);
        intent.putExtra("payment_purchase", query);
        intent.putExtra("ga_purchage_detail", HottelServerApi.getGson().toJson(purchaseDetail));
        intent.putExtra("payment_hotel_rocketcheckin", rocketCheckin);
        // Check-in and check-out are passed as epoch milliseconds taken from the Date objects.
        intent.putExtra("payment_checkin", checkInDate.getTime());
        intent.putExtra("payment_checkout", checkOutDate.getTime());

        startActivity(intent);
        finish();
    }

    /**
     * Delegates to loadUserInfo; true also reloads saved cards once the profile arrives.
     */
    private void reloadUserInfo(boolean reloadCreditcard) {
        loadUserInfo(reloadCreditcard);
    }

    /**
     * Spins the dropdown arrow back to its resting angle over 200 ms. It starts from 180 degrees
     * when raising and from -180 degrees when lowering, so the two cases turn in opposite
     * directions. fillAfter keeps the final frame. Runs only on Honeycomb and later.
     */
    private void rotateArrow(boolean toRaise, View toView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            RotateAnimation rotate;
            if (toRaise)
                rotate = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            else
                rotate = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(200);
            rotate.setFillAfter(true);
            toView.startAnimation(rotate);
        }
    }

    /**
     * Returns true only for rocket check-in when the Mobile Keys endpoint setup reports complete,
     * and then loads the saved SEOS setup id into seosSetupId. In every other case, including a
     * MobileKeysException, seosSetupId is set to null and false is returned. onCreate ignores the
     * result and calls it only for the seosSetupId it sets.
     */
    private boolean isSeosSetupComplete() {
        boolean result = false;

        if (!rocketCheckin) {
            seosSetupId = null;
            result = false;
        } else {
            //check seos complete
            try {
                if (getMobileKeys().isEndpointSetupComplete()) {
                    seosSetupId = HottelUtil.getPreference().getStringPreferences("preference_seos_setup_id", null);
                    return true;
                } else {
                    HottelUtil.getPreference().getBooleanPreferences("preference_seos_setup_wait", false);
                }
            } catch (MobileKeysException e) {
                e.printStackTrace();
            }

            seosSetupId = null;

            result = false;
        }

        return result;
    }

    /**
     * True when the user's total coins, free balance plus those already applied, reach the tier.
     * Example: balance 500 with 1000 used covers a 1500 tier but not a 2000 tier.
     */
    private boolean canCoverPrice(long coinPrice) {
        return (coinBalance + usedCoin) >= coinPrice;
    }

    /**
     * Matches the whole string against Android's general PHONE pattern. The stricter leading-digit
     * checks in the text watcher only show live errors and do not block payment.
     */
    private boolean isPhoneValid(String input) {
        Pattern phoneNumberPattern = Patterns.PHONE;
        return phoneNumberPattern.matcher(input).matches();
    }

    /**
     * Binds the four coin tier rows and the coin OK button to the shared click handler. Must run
     * before resetCoin, which enables these views, so before any user info response is applied.
     */
    private void bindCoinButtons() {
        checkBox500 = (CheckBox) findViewById(R.id.view_500);
        checkBox1000 = (CheckBox) findViewById(R.id.view_1000);
        checkBox2000 = (CheckBox) findViewById(R.id.view_2000);
        checkBoxAll = (CheckBox) findViewById(R.id.view_all);
        text500 = (TextView) findViewById(R.id.textview_500);
        text1000 = (TextView) findViewById(R.id.textview_1000);
        text2000 = (TextView) findViewById(R.id.textview_2000);
        textAll = (TextView) findViewById(R.id.textview_all);
        button500 = findViewById(R.id.button_500);
        button1000 = findViewById(R.id.button_1000);
        button2000 = findViewById(R.id.button_2000);
        buttonAll = findViewById(R.id.button_all);

        button500.setOnClickListener(buttonClickListener);
        button1000.setOnClickListener(buttonClickListener);
        button2000.setOnClickListener(buttonClickListener);
        buttonAll.setOnClickListener(buttonClickListener);

        findViewById(R.id.btn_coin_ok).setOnClickListener(buttonClickListener);
    }

    /**
     * Reverses showLayouts: the panel shrinks to 60% and fades out over 250 ms while the backdrop
     * fades over 300 ms. Both views become GONE when the 250 ms panel animation ends, before the
     * backdrop fade has finished.
     */
    private void hideLayouts(final View targetLayout, final View transparentLayout) {
        AnimationSet animSet = new AnimationSet(true);
        AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
        ScaleAnimation anim1 = new ScaleAnimation(1.0f, .6f, 1.0f, .6f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animSet.addAnimation(anim1);
        animSet.addAnimation(anim2);
        animSet.setInterpolator(new AccelerateInterpolator());
        animSet.setDuration(animationDurationShort);
        targetLayout.startAnimation(animSet);

        anim2.setInterpolator(new AccelerateInterpolator());
        anim2.setDuration(animationDurationLong);
        transparentLayout.startAnimation(anim2);

        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                targetLayout.setVisibility(View.GONE);
                transparentLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Posts the user key to the user info endpoint and applies the profile: promotions (an empty
     * list if none), coin balance, coin buttons and prices. With reloadCreditcard it then fetches
     * saved cards, and that request closes the loading dialog. A malformed profile shows a toast
     * but still refreshes prices and cards. A network error closes the screen.
     */
    private void loadUserInfo(final boolean reloadCreditcard) {
        showWaitingDialog();

        String userKey = HottelUtil.getPreference().getStringPreferences("user_key", "");

        HashMap<String, String> params = new HashMap<>();
        params.put("user_key", userKey);

        com.elterio.me.hottel.server.JsonObjectRequest userInfoRequest = new com.elterio.me.hottel.server.JsonObjectRequest(Request.Method.POST,
                HottelServerApi.getUrlUserInformation(),
                HottelUtil.checkHashMapParams(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            final UserProfile3 userProfile = HottelServerApi.getGson().fromJson(response.toString(), UserProfile3.class);

                            // promotions is replaced here and is never null afterwards, so later
                            // loops over it need no null check.
                            promotions = userProfile.getPurchasePromotion() != null ? userProfile.getPurchasePromotion() : new ArrayList<Promotion2>();
                            updatePromotionViews();

                            //coin
                            coinBalance = userProfile.getUserInformation().getCoin();
                            // resetCoin drops any previously applied tier and re-enables the tier
                            // buttons against the fresh balance.
                            resetCoin();
                            updatePriceViews();

                            if (reloadCreditcard) {
                                requestCreditcards();
                            }
                        } catch (com.google.gson.JsonSyntaxException e) {
                            Toast.makeText(PaymentActivity.this, "user info error" + e.toString(), Toast.LENGTH_SHORT).show();
                            updatePriceViews();

                            if (reloadCreditcard) {
                                requestCreditcards();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideWaitingDialog();

                Logger2.v(U, "userInfoRequest VolleyError " + error.toString());
                Toast.makeText(PaymentActivity.this, getString(R.string.error_network)
                        + System.getProperty("line.separator")
                        + error.toString(), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        );

        // Timeout of 2500 ms with 2 retries. With Volley's default backoff multiplier of 1 the
        // timeout doubles on each retry, so the attempts wait 2500, 5000 and 10000 ms.
        userInfoRequest.setRetryPolicy(new DefaultRetryPolicy(2500,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        GlobalApplication.getInstance()
                .addToRequestQueue(userInfoRequest, HottelServerApi.getTagUserInfo());
    }

    /**
     * Accepts only a six-character yyMMdd string. It checks length, then a regex limiting the
     * month to 1-12 and the day to 1-31, then SimpleDateFormat parsing. Any failure returns false;
     * an empty string fails the length check.
     */
    private boolean isValidBirth(String birth) {
        boolean result = true;

        if (birth.length() != 6) {
            return false;
        }

        //format
        if (!Pattern.compile("(\\d\\d)(0?[1-9]|1[012])(0?[1-9]|[12][0-9]|3[01])").matcher(birth).matches()) {
            return false;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
        try {
            dateFormat.parse(birth);
        } catch (ParseException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Registers, once per receiver instance, a local receiver for the SEOS setup complete action.
     * On that broadcast it hides the loading dialog. If SEOS is usable, it either asks for setup
     * again when setup is still incomplete, or continues as checkoutWithCard would: rocket confirm
     * for rocket check-in, otherwise the signature panel.
     */
    private void registerSeosReceiver() {
        if (seosReceiver != null) return;
        seosReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String localAction = intent.getAction();
                // The action is compared ignoring case, although the filter already limits
                // delivery to this one action.
                if (localAction != null && localAction.equalsIgnoreCase(HottelUtil.ACTION_SEOS_SETUP_COMPLETE_LOCAL_RECEIVE)) {
                    hideWaitingDialog();

                    Logger2.v(U, "setupSeosReceiver ACTION_SEOS_SETUP_COMPLETE_LOCAL_RECEIVE");

                    if (HottelUtil.checkSEOSUsable(PaymentActivity.this)) {
                        if (!isSeosSetupComplete()) {
                            Intent intent2 = new Intent(PaymentActivity.this, DialogCommon.class);
                            intent2.putExtra("title", getResources().getString(R.string.dialog_title_setupid));
                            intent2.putExtra("content", getResources().getString(R.string.dialog_desc2_setupid));
                            intent2.putExtra("btn", getResources().getString(R.string.dialog_btn2_setupid));
                            startActivityForResult(intent2, requestSeosSetup);

                        } else {
                            if (rocketCheckin) {
                                Intent intent2 = new Intent(PaymentActivity.this, DialogRocketConfirm.class);
                                startActivityForResult(intent2, requestRocketConfirm);
                            } else {
                                AnalyticsTracker.measureAction(PaymentActivity.this, "checkout",
                                        purchaseDetail, String.format(getString(R.string.ga_pay), purchaseDetail.getName()));
                                showLayouts(signatureLayout, backgroundLayout);
                            }
                        }
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(PaymentActivity.this).registerReceiver(seosReceiver,
                new IntentFilter(HottelUtil.ACTION_SEOS_SETUP_COMPLETE_LOCAL_RECEIVE));
    }

    /**
     * Rocket check-in offers only the saved-card button and shows the birth field and rocket
     * notices. Otherwise all five method buttons show and the rocket views are hidden. The
     * all-coins button is visible either way.
     */
    private void showRocketViews(boolean isRocketCheckin) {
        if (isRocketCheckin) {
            hottelPayButton.setVisibility(View.VISIBLE);
            creditcardButton.setVisibility(View.GONE);
            bankButton.setVisibility(View.GONE);
            payAppButton.setVisibility(View.GONE);
            mobilePayButton.setVisibility(View.GONE);
            buttonAll.setVisibility(View.VISIBLE);

            rocketBirthLayout.setVisibility(View.VISIBLE);
            rocketInfoLayout.setVisibility(View.VISIBLE);
            rocketCreditInfo.setVisibility(View.VISIBLE);

        } else {
            hottelPayButton.setVisibility(View.VISIBLE);
            creditcardButton.setVisibility(View.VISIBLE);
            bankButton.setVisibility(View.VISIBLE);
            payAppButton.setVisibility(View.VISIBLE);
            mobilePayButton.setVisibility(View.VISIBLE);
            buttonAll.setVisibility(View.VISIBLE);

            rocketBirthLayout.setVisibility(View.GONE);
            rocketInfoLayout.setVisibility(View.GONE);
            rocketCreditInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Computes full years between the yyMMdd birth date and today and requires at least 19. A year
     * is taken off when the birth month is still ahead, or it is the same month and the birth day
     * is still ahead: with today in month 3 and birth in month 5, years 30 apart give age 29.
     * SimpleDateFormat's default century window resolves two-digit years. A parse failure returns
     * false.
     */
    private boolean isAdultBirth(String birth) {
        boolean result = false;

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        try {
            Date d = sdf.parse(birth);

            Calendar now = HottelUtil.getToday();
            int yearNow = now.get(Calendar.YEAR);
            int monthNow = now.get(Calendar.MONTH);
            int dateNow = now.get(Calendar.DATE);

            // A fresh calendar is filled with the birth date to read its fields.
            now = HottelUtil.getToday();
            now.setTime(d);
            int yearDob = now.get(Calendar.YEAR);
            int monthDob = now.get(Calendar.MONTH);
            int dateDob = now.get(Calendar.DATE);

            int age = yearNow - yearDob;

            if (monthNow < monthDob) {
                age--;
            } else {
                if (monthNow == monthDob && dateNow < dateDob) {
                    age--;
                }
            }

            Logger2.v(U, "isMajorBirth " + age);

            if (age >= 19) {
                result = true;
            } else {
                result = false;
            }

        } catch (ParseException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    private void bindRocketViews() {
        rocketBirthLayout = findViewById(R.id.layout_rocket_birth);
        rocketInfoLayout = findViewById(R.id.layout_rocket_info_alert);
        rocketCreditInfo = (TextView) findViewById(R.id.rocket_credit_info);
    }

    /**
     * Fills the screen from saved payer details and the intent: hotel, room, check-in and
     * check-out texts, nights, hours until check-in, price and coin tiers. Without a check-in date
     * it shows an error and goes back, filling nothing else. Otherwise it binds the coin buttons,
     * starts loading user info and cards, applies rocket mode and logs an analytics add event.
     */
    private void loadPaymentInfo() {
        //set user info



        userKey = HottelUtil.getPreference().getStringPreferences("user_key", "");
        String savedName = HottelUtil.getPreference().getStringPreferences("payment_name", "");
        payerNameInput.setText(savedName);
        String savedPhone = HottelUtil.getPreference().getStringPreferences("payment_phone", "");
        payerPhoneInput.setText(savedPhone);
        String savedBirth = HottelUtil.getPreference().getStringPreferences("payment_birth", "");
        payerBirthInput.setText(savedBirth);

        //set room reservation info
        roomId = getIntent().getStringExtra("payment_room_id");
        hotelNameText.setText(getIntent().getStringExtra("payment_hotel"));
        roomNameText.setText(getIntent().getStringExtra("payment_room"));

        String checkin = getIntent().getStringExtra("search_checkin_date");
        String checkout = getIntent().getStringExtra("search_checkout_date");

        if (checkin == null) {
            Toast.makeText(PaymentActivity.this, R.string.hotel_date_error, Toast.LENGTH_SHORT).show();
            onBackPressed();
        } else {
            checkInDate = HottelUtil.getReservationDate(checkin);
            checkOutDate = HottelUtil.getReservationDate(checkout);

            stayNights = getIntent().getIntExtra("search_stay", 1);

            Calendar localCheckinDate = HottelUtil.getToday();
            localCheckinDate.setTime(checkInDate);

            //check in/out
            CheckInOut out = getIntent().getParcelableExtra("payment_checkin");
            CheckInOut in = getIntent().getParcelableExtra("payment_checkout");
            String checkinDateText = HottelUtil.getDateCheckinDetailFormat(localCheckinDate.getTime());
            String checkinTimeText = getString(R.string.payment_checkinout, checkinDateText, out.getHour(), out.getMinute());
            checkinText.setText(checkinTimeText);

            TextView confirmCheckin = (TextView) findViewById(R.id.textview_confirm_checkin);
            confirmCheckin.setText(checkinTimeText);

            TextView signatureCheckin = (TextView) findViewById(R.id.textview_signature_checkin);
            signatureCheckin.setText(checkinTimeText);

            //check out
            localCheckinDate.setTime(checkOutDate);
            String checkoutDateText = HottelUtil.getDateCheckinDetailFormat(localCheckinDate.getTime());
            checkoutDateText = getString(R.string.payment_checkinout, checkoutDateText, in.getHour(), in.getMinute());
            checkoutText.setText(checkoutDateText);

            TextView confirmCheckout = (TextView) findViewById(R.id.textview_confirm_checkout);
            confirmCheckout.setText(checkoutDateText);

            TextView signatureCheckout = (TextView) findViewById(R.id.textview_signature_checkout);
            signatureCheckout.setText(checkoutDateText);
            //stay nights
            stayDayText.setText(String.format(getString(R.string.stay_day_value), stayNights));

            localCheckinDate.setTime(checkInDate);
            localCheckinDate.set(Calendar.HOUR_OF_DAY, out.getHour());
            localCheckinDate.set(Calendar.MINUTE, out.getMinute());
            // Whole hours from now until check-in, truncated by integer division: 90 minutes away
            // shows 1. A check-in time already passed gives zero or a negative number.
            long afterTime = (localCheckinDate.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / (60 * 60 * 1000);
            afterTimeText.setText(getString(R.string.payment_confirm_after, afterTime));
            signatureAfterText.setText(getString(R.string.payment_confirm_after, afterTime));

            //price
            originalPrice = getIntent().getLongExtra("payment_price_original", 1000000);
            price = getIntent().getLongExtra("payment_price", 0);
            discountAmount = originalPrice - price;
            originalPriceText.setText(HottelUtil.convertCurrency(price));

            //coin amount
            ArrayList<CoinAmount> coinAmounts = getIntent().getParcelableArrayListExtra("payment_coin_amount");
            // Exactly four coin amounts are expected, one per tier button, in the order 500, 1000,
            // 2000, all.
            if (coinAmounts != null && coinAmounts.size() == 4) {
                // Tiers are stored at ten times the coin amount, and startPaymentWebView divides
                // by ten again; a coin amount of 100 gives a tier of 1000.
                threshold500 = coinAmounts.get(0).getCoinAmount() * 10;
                threshold1000 = coinAmounts.get(1).getCoinAmount() * 10;
                threshold2000 = coinAmounts.get(2).getCoinAmount() * 10;

                thresholdAll = coinAmounts.get(3).calculateCoin(originalPrice - discountAmount);

                maxCoinUse = thresholdAll;
                coinUnit = 1;
            } else {
                Toast.makeText(PaymentActivity.this, "Cannot get Coin Amount", Toast.LENGTH_SHORT).show();
                onBackPressed();
            }

            bindCoinButtons();

            text500.setText(getString(R.string.coin2, HottelUtil.convertCurrency(threshold500)));
            text1000.setText(getString(R.string.coin2, HottelUtil.convertCurrency(threshold1000)));
            text2000.setText(getString(R.string.coin2, HottelUtil.convertCurrency(threshold2000)));
            textAll.setText(getString(R.string.coin2, HottelUtil.convertCurrency(thresholdAll)));

            //user info request
            initCreditcardPager();
            reloadUserInfo(true);

            bindRocketViews();
            // rocketCheckin is set after the user info request is queued; the response callbacks
            // read it when they run later.
            rocketCheckin = getIntent().getBooleanExtra("payment_hotel_rocketcheckin", false);
            showRocketViews(rocketCheckin);

            AnalyticsTracker.measureAction(PaymentActivity.this, "add",
                    purchaseDetail, String.format(getString(R.string.ga_pay), purchaseDetail.getName()));
        }
    }

    /**
     * Creates the card pager and its adapter and routes card taps to the shared click handler,
     * which handles layout_card and layout_empty_card.
     */
    private void initCreditcardPager() {
        creditcardPager = (ViewPager) findViewById(R.id.viewpager_creditcard);
        creditcardAdapter = new CreditcardPagerAdapter(PaymentActivity.this);
        creditcardAdapter.setOnClickListener(buttonClickListener);
        creditcardPager.setAdapter(creditcardAdapter);
    }

    /**
     * Recomputes the charge and refreshes every price text. When usedCoin reaches maxCoinUse, the
     * charge is zero and the coin line shows the whole sale price as negative. Otherwise charge is
     * sale price minus promotion minus coins, clamped at zero: 80000 - 5000 - 1000 gives 74000.
     * Outside rocket check-in the method list is hidden when all coins are used and nothing is
     * left to pay. The results are also written into purchaseDetail.
     */
    private void updatePriceViews() {
        if (usedCoin >= maxCoinUse) {
            coinUseText.setText(HottelUtil.convertCurrency(-(originalPrice - discountAmount)));
            charge = 0;
        } else {
            if (usedCoin != 0) {
                // Coins are shown as a negative amount, e.g. -1000 for a 1000 tier with coinUnit
                // 1.
                coinUseText.setText(HottelUtil.convertCurrency(-usedCoin * coinUnit));
            } else {
                coinUseText.setText(R.string.use_coin);
            }

            charge = originalPrice - discountAmount - promotionDiscount - (usedCoin * coinUnit);
            if (charge < 0) {
                charge = 0;
            }

        }

        if (!rocketCheckin) {
            if (usedCoin == thresholdAll && charge == 0) {
                paymentMethodLayout.setVisibility(View.GONE);
            } else {
                paymentMethodLayout.setVisibility(View.VISIBLE);
            }

        }


        availableCoinText.setText(String.format(getString(R.string.coin2), HottelUtil.convertCurrency(coinBalance)));
        paymentAmountText.setText(String.format(getString(R.string.hotel_price_unit), HottelUtil.convertCurrency(charge)));
        purchaseDetail.setCharge(charge);
        purchaseDetail.setCoinUse(usedCoin, coinUnit);

        TextView confirmPrice = (TextView) findViewById(R.id.textview_confirm_price);
        confirmPrice.setText(String.format(getString(R.string.hotel_price_unit), HottelUtil.convertCurrency(charge)));

        TextView signaturePrice = (TextView) findViewById(R.id.textview_signature_price);
        signaturePrice.setText(String.format(getString(R.string.hotel_price_unit), HottelUtil.convertCurrency(charge)));
    }

    /**
     * Returns applied coins to the balance, unchecks all tiers, and enables only the tiers the
     * restored balance covers. A balance of 1200 enables the 500 and 1000 tiers but not the 2000
     * tier.
     */
    private void resetCoin() {
        coinBalance += usedCoin;
        usedCoin = 0;

        checkBox500.setChecked(false);
        checkBox1000.setChecked(false);
        checkBox2000.setChecked(false);
        checkBoxAll.setChecked(false);

        button500.setEnabled(coinBalance >= threshold500);
        button1000.setEnabled(coinBalance >= threshold1000);
        button2000.setEnabled(coinBalance >= threshold2000);
        buttonAll.setEnabled(coinBalance >= thresholdAll);

        checkBox500.setEnabled(coinBalance >= threshold500);
        checkBox1000.setEnabled(coinBalance >= threshold1000);
        checkBox2000.setEnabled(coinBalance >= threshold2000);
        checkBoxAll.setEnabled(coinBalance >= thresholdAll);
    }

    /**
     * Hides every promotion image, then loads each promotion's image with Glide into the view for
     * its position, skipping positions with no view. The promotion row shows when the list is not
     * empty.
     */
    private void updatePromotionViews() {
        for (ImageView i : cardImageViews.values()) {
            i.setVisibility(View.GONE);
        }

        for (Promotion2 p : promotions) {
            ImageView image = cardImageViews.get(p.getPosition());
            if (image == null) continue;
            Glide.with(PaymentActivity.this).load(p.getImageUrl_v4())
                    .asBitmap().placeholder(R.drawable.loading_card).into(image);
        }

        promotionLayout.setVisibility(promotions.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the first promotion whose payment method matches paymentMethod ignoring case, then
     * stops. The discount is the sale price times the ratio plus a fixed amount: 100000 at 0.1
     * plus 2000 gives 12000. With no match, or a null paymentMethod, discount and id stay cleared
     * and the row stays hidden. Images are shown for the promotions checked up to the match.
     * Always ends with updatePriceViews.
     */
    private void updatePromotionForMethod() {
        promotionDiscount = 0;
        promotionId = null;
        promotionLayout.setVisibility(View.GONE);

        for (Promotion2 p : promotions) {
            ImageView image = cardImageViews.get(p.getPosition());
            if (image != null) image.setVisibility(View.VISIBLE);
            if (p.getPaymentMethod() != null && p.getPaymentMethod().equalsIgnoreCase(paymentMethod)) {
                promotionLayout.setVisibility(View.VISIBLE);

                promotionDiscount = (long) ((originalPrice - discountAmount) * p.getDiscountRatio()) + p.getDiscountPrice();
                promotionTitle.setText(p.getDescription());
                promotionText.setText(HottelUtil.convertCurrency(-promotionDiscount));
                promotionId = p.getPromotionId();

                break;
            } else {
                promotionId = null;
            }
        }

        updatePriceViews();
    }

    /**
     * Fetches the user's saved cards, appends one placeholder card flagged emptyCard, and applies
     * them to the pager. The loading dialog is hidden on both outcomes. On error it toasts the
     * status code when there is one and closes the screen.
     */
    private void requestCreditcards() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_key", userKey);

        Logger2.e(U, "requestGetCreditcardVolley start");

        JsonArrayRequest paymentCardRequest = new JsonArrayRequest(Request.Method.GET, HottelServerApi.getUrlCreditcardRegister() + "?",
        HottelUtil.checkHashMapParams(params),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        hideWaitingDialog();

                        Type cardList = new TypeToken<ArrayList<PaymentCard>>() {
                        }.getType();
                        creditcards = HottelServerApi.getGson().fromJson(response.toString(), cardList);

                        PaymentCard emptyCard = new PaymentCard();
                        emptyCard.emptyCard = true;

                        // A null result becomes an empty list, so the placeholder is always added.
                        if (creditcards == null) {
                            creditcards = new ArrayList<>();
                        }

                        creditcards.add(emptyCard);

                        applyCreditcardList();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.e(U, "requestGetCreditcardVolley onErrorResponse " + error.toString());

                hideWaitingDialog();

                // Without a networkResponse, as on a timeout, the screen closes with no toast.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    Logger2.v(U, "requestGetCreditcardVolley VolleyError " + networkResponse.statusCode);
                    Toast.makeText(PaymentActivity.this, "cannot get creditcard info " + networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });

        paymentCardRequest.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        GlobalApplication.getInstance().addToRequestQueue(paymentCardRequest, HottelServerApi.getTagGetCreditcard());
    }

    /**
     * Filters the cards for the chosen account and preselects a method. The personal account keeps
     * cards with no business id. A single entry leaves no card preselected and picks billing for
     * rocket check-in or wcard otherwise; more entries preselect the first card with billing. A
     * business account keeps cards whose business id matches ignoring case, preselects the first,
     * and clears promotion and coins, which typeItemSelectedListener hides for business. An empty
     * business result only shows a toast.
     */
    private void applyCreditcardList() {
        ArrayList<PaymentCard> newCreditcards = new ArrayList<>();
        String personalType = getString(R.string.customer_type_personal);
        if (businessType.equalsIgnoreCase(personalType)) {


            for (PaymentCard card : creditcards) {
                if (card.getBusinessId() == null) {
                    newCreditcards.add(card);
                }
            }

            creditcardAdapter.addItem(newCreditcards);
            creditcardAdapter.notifyDataSetChanged();


            if (newCreditcards.size() == 1) {
                clearPaymentSelection();
                if (rocketCheckin) {
                    paymentMethod = "billing";
                    hottelPayRadio.setChecked(true);
                    hottelPayLabel.setSelected(true);
                } else {
                    paymentMethod = "wcard";
                    creditcardRadio.setChecked(true);
                    creditcardLabel.setSelected(true);
                }

                updatePromotionForMethod();
            } else {

                clearPaymentSelection();

                // The first card is preselected only when the adapter holds more than one item and
                // the first is non-null; otherwise every method stays cleared.
                if (creditcardPager != null && creditcardAdapter.getCount() > 1
                        && creditcardAdapter.getItem(0) != null) {
                    creditcardAdapter.checkedCreditcard(creditcardAdapter.getItem(0).getCardId());
                    creditcardAdapter.notifyDataSetChanged();
                    hottelPayRadio.setChecked(true);
                    hottelPayLabel.setSelected(true);
                    paymentMethod = "billing";
                    cardId = creditcardAdapter.getItem(0).getCardId();

                    updatePromotionForMethod();
                }
            }
        } else {
            for (PaymentCard card : creditcards) {
                if (card.getBusinessId() != null && card.getBusinessId().equalsIgnoreCase(businessType)) {

                    newCreditcards.add(card);
                }
            }

            creditcardAdapter.addItem(newCreditcards);
            creditcardAdapter.notifyDataSetChanged();


            if (newCreditcards.size() == 0) {
                Toast.makeText(PaymentActivity.this, "Business Card is Empty", Toast.LENGTH_SHORT).show();
            } else {

                clearPaymentSelection();

                if (creditcardPager != null && creditcardAdapter.getCount() > 0
                        && creditcardAdapter.getItem(0) != null) {
                    creditcardAdapter.checkedCreditcard(creditcardAdapter.getItem(0).getCardId());
                    creditcardAdapter.notifyDataSetChanged();
                    hottelPayRadio.setChecked(true);
                    hottelPayLabel.setSelected(true);
                    paymentMethod = "billing";
                    cardId = creditcardAdapter.getItem(0).getCardId();

                    promotionDiscount = 0;
                    promotionId = null;
                    promotionLayout.setVisibility(View.GONE);

                    // resetCoin followed by updatePriceViews removes any applied coins from the
                    // business charge.
                    resetCoin();
                    updatePriceViews();
                }
            }
        }
    }

    /**
     * Unchecks every method radio and label and clears the card adapter's checked card; callers
     * then check the one they want. It uses creditcardPager, so it must not run before
     * initCreditcardPager.
     */
    private void clearPaymentSelection() {


        hottelPayRadio.setChecked(false);
        creditcardRadio.setChecked(false);
        bankRadio.setChecked(false);
        payAppRadio.setChecked(false);
        radioMobilePay.setChecked(false);
        hottelPayLabel.setSelected(false);
        creditcardLabel.setSelected(false);
        bankLabel.setSelected(false);
        payAppLabel.setSelected(false);
        mobilePayLabel.setSelected(false);
        //clear creditcard adapter

        CreditcardPagerAdapter adapter = (CreditcardPagerAdapter) creditcardPager.getAdapter();
        if (adapter != null) {
            adapter.checkedCreditcard(null);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Derives paymentMethod and cardId from the current radios, in the order wcard, vbank,
     * instant_billing, mobile, then the adapter's checked card as billing. If none applies, both
     * fields keep their values. Coin tier taps call it so that clearing the all-coins tier falls
     * back to the visible choice.
     */
    private void selectCurrentMethod() {
        if (creditcardRadio.isChecked()) {
            paymentMethod = "wcard";
            cardId = null;
        } else if (bankRadio.isChecked()) {
            paymentMethod = "vbank";
            cardId = null;
        } else if (payAppRadio.isChecked()) {
            paymentMethod = "instant_billing";
            cardId = null;
        } else if (radioMobilePay.isChecked()) {
            paymentMethod = "mobile";
            cardId = null;
        } else if (creditcardPager != null) {
            CreditcardPagerAdapter adapter = (CreditcardPagerAdapter) creditcardPager.getAdapter();
            if (adapter != null) {
                String cid = adapter.getCheckedCreditcard();
                if (cid != null) {
                    paymentMethod = "billing";
                    cardId = cid;
                }
            }
        }
    }

    /**
     * One click handler for all buttons, card tiles and overlays, dispatching on view id.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textview_phonecode:
                    showPhoneCodeFragment();
                    break;

                case R.id.button_confirm:
                    saveAndProceed();
                    break;

                case R.id.button_payment:
                    onPayClicked();
                    break;

                // Card tiles carry their card id as the tag, and a tile without a tag is ignored.
                // Choosing one selects billing with that card and refreshes the promotion.
                case R.id.layout_card: {
                    String cardId = (String) v.getTag();
                    if (cardId != null) {
                        clearPaymentSelection();
                        CreditcardPagerAdapter adapter = (CreditcardPagerAdapter) creditcardPager.getAdapter();
                        adapter.checkedCreditcard(cardId);
                        adapter.notifyDataSetChanged();

                        hottelPayRadio.setChecked(true);
                        hottelPayLabel.setSelected(true);
                        paymentMethod = "billing";
                        PaymentActivity.this.cardId = cardId;

                        updatePromotionForMethod();
                    }
                    break;
                }

                // A non-null signature is required before the booking check is sent; otherwise a
                // toast asks for one.
                case R.id.button_signature_confirm:
                    signatureData = signatureView.getSignatureData();
                    if (signatureData != null) {
                        saveAndProceed();
                        //redirect to webview

                    } else {
                        Toast.makeText(PaymentActivity.this, R.string.payment_signature_error, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.use_coin_close:
                case R.id.btn_coin_ok:
                case R.id.layout_background:
                case R.id.payment_confirm_close:
                    onBackPressed();
                    break;

                // Closing the signature panel also clears the drawn signature.
                case R.id.payment_signature_close:
                    signatureView.clearSignature();
                    onBackPressed();
                    break;

                case R.id.button_500:
                    selectCurrentMethod();
                    applyCoinSelection(threshold500, checkBox500);
                    break;

                case R.id.button_1000:
                    selectCurrentMethod();
                    applyCoinSelection(threshold1000, checkBox1000);
                    break;

                case R.id.button_2000:
                    selectCurrentMethod();
                    applyCoinSelection(threshold2000, checkBox2000);
                    break;

                case R.id.button_all:
                    // The checkbox still shows its state from before this tap. If checked, the tap
                    // clears the all-coins tier, so the method is rebuilt from the radios. If not,
                    // the tap applies it and the method becomes free, and the card id is dropped
                    // except for rocket check-in.
                    if (checkBoxAll.isChecked()) {
                        selectCurrentMethod();
                    } else {
                        paymentMethod = "free";
                        if (!rocketCheckin) {
                            cardId = null;
                        }
                    }
                    applyCoinSelection(thresholdAll, checkBoxAll);
                    break;

                case R.id.button_hottelpay:
                    // Acts only when the adapter holds more than one item and the first is
                    // non-null; it then selects that first card for billing.
                    if (creditcardPager != null && creditcardAdapter.getCount() > 1
                            && creditcardAdapter.getItem(0) != null) {
                        clearPaymentSelection();
                        creditcardAdapter.checkedCreditcard(creditcardAdapter.getItem(0).getCardId());
                        creditcardAdapter.notifyDataSetChanged();
                        hottelPayRadio.setChecked(true);
                        hottelPayLabel.setSelected(true);
                        paymentMethod = "billing";
                        cardId = creditcardAdapter.getItem(0).getCardId();

                        updatePromotionForMethod();
                    }
                    break;

                case R.id.button_creditcard:
                    clearPaymentSelection();
                    creditcardRadio.setChecked(true);
                    creditcardLabel.setSelected(true);
                    paymentMethod = "wcard";
                    cardId = null;

                    updatePromotionForMethod();
                    break;

                case R.id.button_bank:
                    clearPaymentSelection();
                    bankRadio.setChecked(true);
                    bankLabel.setSelected(true);
                    paymentMethod = "vbank";
                    cardId = null;

                    updatePromotionForMethod();
                    break;

                case R.id.button_payapp:
                    clearPaymentSelection();
                    payAppRadio.setChecked(true);
                    payAppLabel.setSelected(true);
                    paymentMethod = "instant_billing";
                    cardId = null;

                    updatePromotionForMethod();
                    break;

                case R.id.layout_disable:
                    if (phoneCodeShown) {
                        hidePhoneCodeFragment();
                    }
                    break;

                case R.id.button_mobilepay:
                    clearPaymentSelection();
                    radioMobilePay.setChecked(true);
                    mobilePayLabel.setSelected(true);
                    paymentMethod = "mobile";
                    cardId = null;

                    updatePromotionForMethod();
                    break;

                case R.id.layout_coin:
                    showLayouts(useCoinLayout, backgroundLayout);
                    break;

                case R.id.layout_dropdown:
                    if (!dropdownOpen)
                        showBusinessDropdown();
                    else
                        hideBusinessDropdown();
                    break;

                // The placeholder tile opens card registration in a web view with the user key.
                // Its result, request code 9001, reloads the cards.
                case R.id.layout_empty_card:
                    Intent intent = new Intent(PaymentActivity.this, CreditcardWebViewActivity.class);

                    intent.putExtra("title", getString(R.string.creditcard_register_title));
                    intent.putExtra("ga_from_type", "\uacb0\uc81c\uc5d0\uc11c");
                    intent.putExtra("url", "https://booking.example/html/register_card_submit.html");

                    String k = HottelUtil.getPreference().getStringPreferences("user_key", "");

                    intent.putExtra("user_key", k);

                    startActivityForResult(intent, 9001);
                    break;
            }
        }
    };

    /**
     * Logs a checkout event for free orders only, then shows the confirm panel; the card path logs
     * its own checkout.
     */
    private void goToConfirm() {
        if (paymentMethod.equalsIgnoreCase("free")) {
            AnalyticsTracker.measureAction(PaymentActivity.this, "checkout",
                    purchaseDetail, String.format(getString(R.string.ga_pay), purchaseDetail.getName()));
        }

        showLayouts(confirmLayout, backgroundLayout);
    }

    /**
     * Reads the payer fields and stores name, phone and birth in preferences, where
     * loadPaymentInfo prefills them next time. Then it sends the booking check. The loading dialog
     * stays up until that request ends.
     */
    private void saveAndProceed() {
        showWaitingDialog();

        payerName = payerNameInput.getText().toString();
        payerPhone = payerPhoneInput.getText().toString();
        payerBirth = payerBirthInput.getText().toString();
        businessComment = businessCommentInput.getText().toString();

        HottelUtil.getPreference().setPreferences("payment_name", payerName);
        HottelUtil.getPreference().setPreferences("payment_phone", payerPhone);
        HottelUtil.getPreference().setPreferences("payment_birth", payerBirth);

        //request payment check
        requestPaymentCheck();
    }

    /**
     * Card path for billing and for rocket check-in. It looks up cardId in the loaded cards
     * ignoring case. If found, it fills the signature panel's card icon and number, then asks for
     * SEOS setup (rocket, SEOS usable, setup incomplete), opens rocket confirm (rocket), or logs
     * checkout and shows the signature panel. A null card id, or an id not in the list, opens the
     * need-card dialog.
     */
    private void checkoutWithCard() {
        if (cardId != null) {
            PaymentCard card = null;

            for (PaymentCard cc : creditcards) {
                if (cardId.equalsIgnoreCase(cc.getCardId())) {
                    card = cc;
                    break;
                }
            }

            if (card != null) {
                //signature layout
                if (cardTypeIcons.containsKey(card.getCardType())) signatureLayout.findViewById(R.id.view_creditcard_type).setBackgroundResource(cardTypeIcons.get(card.getCardType()));
                TextView cardNumber = (TextView) signatureLayout.findViewById(R.id.textview_creditcard_number);
                cardNumber.setText(getString(R.string.payment_creditcard_number, card.getCardName(), card.getFirstNumber()));

                if (rocketCheckin && HottelUtil.checkSEOSUsable(PaymentActivity.this) && !isSeosSetupComplete()) {
                    Intent intent2 = new Intent(PaymentActivity.this, DialogCommon.class);
                    intent2.putExtra("title", getResources().getString(R.string.dialog_title_setupid));
                    intent2.putExtra("content", getResources().getString(R.string.dialog_desc_setupid));
                    intent2.putExtra("btn", getResources().getString(R.string.dialog_btn_setupid));
                    startActivityForResult(intent2, requestSeosSetup);
                } else {
                    if (rocketCheckin) {
                        Intent intent2 = new Intent(PaymentActivity.this, DialogRocketConfirm.class);
                        startActivityForResult(intent2, requestRocketConfirm);
                    } else {
                        AnalyticsTracker.measureAction(PaymentActivity.this, "checkout",
                                purchaseDetail, String.format(getString(R.string.ga_pay), purchaseDetail.getName()));
                        showLayouts(signatureLayout, backgroundLayout);
                    }
                }

            } else {
                Intent intent2 = new Intent(PaymentActivity.this, DialogCommon.class);
                intent2.putExtra("title", getResources().getString(R.string.dialog_need_hottelpay_title));
                intent2.putExtra("content", getResources().getString(R.string.dialog_need_hottelpay_desc));
                intent2.putExtra("btn", getResources().getString(R.string.confirm));
                intent2.putExtra("oneBtn", true);
                startActivityForResult(intent2, requestNeedCard);
            }
        } else {
            Intent intent2 = new Intent(PaymentActivity.this, DialogCommon.class);
            intent2.putExtra("title", getResources().getString(R.string.dialog_need_hottelpay_title));
            intent2.putExtra("content", getResources().getString(R.string.dialog_need_hottelpay_desc));
            intent2.putExtra("btn", getResources().getString(R.string.confirm));
            intent2.putExtra("oneBtn", true);
            startActivityForResult(intent2, requestNeedCard);
        }
    }

    /**
     * Runs only after validateInputs passes. A positive charge goes to the card path for billing
     * and to the confirm panel otherwise. A zero charge forces the free method; rocket check-in
     * still goes through the card path, which leads on to the signature panel.
     */
    private void onPayClicked() {
        if (validateInputs()) {
            String name = payerNameInput.getText().toString();
            String phone = payerPhoneInput.getText().toString();
            String birth = payerBirthInput.getText().toString();

            if (charge > 0) {
                if (paymentMethod.equals("billing")) {
                    checkoutWithCard();
                } else {
                    goToConfirm();
                }
            } else {
                paymentMethod = "free";
                if (rocketCheckin) {
                    checkoutWithCard();
                } else {
                    goToConfirm();
                }
            }
        }
    }

    /**
     * Posts a BookingRequest as JSON with user, room, check-in date, card, signature, promotion,
     * SEOS id, push device token and app version. On success it stores the payment key and method
     * in purchaseDetail and opens the web view. On failure it hides the dialog and toasts the
     * status when one is known. Uses the same 2500 ms, two-retry policy.
     */
    private void requestPaymentCheck() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        String deviceToken = installation.getString("deviceToken");
        Logger2.e(U, "installation  " + deviceToken);

        // Stays empty if the package info lookup fails.
        String versionName = "";

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        BookingRequest request = new BookingRequest(userKey, roomId,
                HottelUtil.getReservationFormat(checkInDate),
                cardId, signatureData, promotionId,
                seosSetupId, deviceToken, versionName);

        GsonRequest<PaymentKeyResponse> paymentCheckRequest = new GsonRequest<>(
                Request.Method.POST,
                HottelServerApi.getUrlPaymentCheck(),
                PaymentKeyResponse.class,
                null,
                null, HottelServerApi.getGson().toJson(request),
                new Response.Listener<PaymentKeyResponse>() {
                    @Override
                    public void onResponse(PaymentKeyResponse response) {
                        hideWaitingDialog();
                        // The returned key identifies this purchase in the web view query and in
                        // purchaseDetail.PKey.
                        String pKey = response.getPaymentKey();
                        Logger2.v(U, "paymentCheckRequest onResponse " + pKey);
                        purchaseDetail.PKey = pKey;
                        purchaseDetail.setMethod(paymentMethod);
                        startPaymentWebView(pKey, null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.v(U, "paymentCheckRequest VolleyError " + error.toString());
                hideWaitingDialog();

                // Without a networkResponse, as on a timeout, no message is shown and the user
                // stays on this screen.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    Logger2.v(U, "inviteRequest VolleyError " + networkResponse.statusCode);
                    showPurchaseError(networkResponse.statusCode);
                }

            }
        });

        paymentCheckRequest.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        GlobalApplication.getInstance()
                .addToRequestQueue(paymentCheckRequest, HottelServerApi.getTagPaymentCheck());
    }

    /**
     * Shows the overlay and adds the phone code picker to layout_fragment under a fixed tag,
     * passing the current code text. hidePhoneCodeFragment finds it by that tag.
     */
    private void showPhoneCodeFragment() {
        phoneCodeContainer.setVisibility(View.VISIBLE);
        phoneCodeShown = true;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PhoneCodeFragment phoneCodeFragment = new PhoneCodeFragment();

        Bundle arguments = new Bundle();
        arguments.putString("current_phone_code", phoneCodeText.getText().toString());
        phoneCodeFragment.setArguments(arguments);
        transaction.add(R.id.layout_fragment, phoneCodeFragment, "PhoneCodeFragment");
        transaction.commit();
    }

    /**
     * Removes the picker found by tag. The overlay and phoneCodeShown are reset only when that
     * fragment exists.
     */
    private void hidePhoneCodeFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment phoneCodeFragment = manager.findFragmentByTag("PhoneCodeFragment");
        if (phoneCodeFragment != null) {
            transaction.remove(phoneCodeFragment);
            transaction.commit();

            phoneCodeContainer.setVisibility(View.GONE);
            phoneCodeShown = false;
        }
    }

    /**
     * Opens the business type list only when user info with a business id list exists. It counts
     * one row per business id plus one, stretches the fragment container with dialog margins, and
     * adds the fragment with fast animations and the current type. It then fades in the backdrop
     * and turns the arrow.
     */
    private void showBusinessDropdown() {
        if (HotelManager.getInstance() != null) {
            UserInfo info = HotelManager.getInstance().getUserInformation();
            if (info != null) {

                if (info.getBusinessIdList() != null) {
                    int[] location = {0, 0};
                    dropdownLayout.getLocationOnScreen(location);

                    int statusBarHeight = 0;

                    // Status bar height comes from the platform dimen resource and stays zero if
                    // the resource is absent.
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }

                    dropdownOpen = true;
                    businessFragmentContainer.setVisibility(View.VISIBLE);
                    // The extra row beyond the business ids is counted into dropdownHeight.
                    businessCount = info.getBusinessIdList().size() + 1;
                    dropdownHeight = businessCount * getResources().getDimensionPixelSize(R.dimen.business_type_height);

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) businessFragmentContainer.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                    params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);

                    businessFragmentContainer.setLayoutParams(params);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.fragment_enter_fast, R.anim.fragment_exit_fast,
                            R.anim.fragment_pop_enter_fast, R.anim.fragment_pop_exit_fast);
                    BusinessFragment businessFragment = new BusinessFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("business_type_selected", businessType);
                    businessFragment.setArguments(arguments);

                    transaction.add(R.id.layout_fragment, businessFragment, businessFragmentTag);
                    transaction.commit();

                    float topY = (float) location[1] - statusBarHeight;
                    float bottomY = location[1] + getResources().getDimensionPixelSize(R.dimen.payment_method_business_height) - statusBarHeight;
                    fadeView(backgroundLayout, true);
                    rotateArrow(true, dropdownArrow);
                }
            }
        }
    }

    /**
     * Closes the business list. It clears the flag, removes the fragment by tag with the reversed
     * animations if present, fades out the backdrop and turns the arrow back. The flag is cleared
     * even when no fragment is found.
     */
    private void hideBusinessDropdown() {
        dropdownOpen = false;
        int[] location = {0, 0};
        dropdownLayout.getLocationOnScreen(location);

        int statusBarHeight = 0;

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_pop_enter_fast, R.anim.fragment_pop_exit_fast,
                R.anim.fragment_enter_fast, R.anim.fragment_exit_fast);
        Fragment businessFragment = manager.findFragmentByTag(businessFragmentTag);
        if (businessFragment != null) {
            transaction.remove(businessFragment);
            transaction.commit();
        }

        float bottomY = (float) location[1] + getResources().getDimensionPixelSize(R.dimen.payment_method_business_height) - statusBarHeight;
        float topY = (float) location[1] - statusBarHeight;
        fadeView(backgroundLayout, false);
        rotateArrow(false, dropdownArrow);
    }

    /**
     * Mobile Keys API instance held by the application's facade; isSeosSetupComplete queries it.
     */
    private MobileKeys getMobileKeys() {
        return ((GlobalApplication) getApplication()).getMobileKeysApiFacade().getApiInstance();
    }

    /**
     * Adds live error hints. Non-empty phone text must start with "0" and, from two characters on,
     * with "01": "1" and "02" get an error, "0" and "010" do not. For rocket check-in the birth
     * field is checked once it reaches six characters (format, then age) and flagged if longer.
     * These hints only set errors; validateInputs decides whether payment can go ahead.
     */
    private void addInputWatchers() {
        payerPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();

                if (!input.isEmpty()) {
                    if (input.length() > 1 && !input.startsWith("01")) {
                        payerPhoneInput.setError(getString(R.string.account_error_phone_wrong));
                    } else if (!input.startsWith("0")) {
                        payerPhoneInput.setError(getString(R.string.account_error_phone_wrong));
                    }
                }
            }
        });

        // rocketCheckin must already be set by loadPaymentInfo; onCreate calls this afterwards, so
        // the birth watcher is added only in rocket mode.
        if (rocketCheckin) {
            payerBirthInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    final String birth = s.toString();

                    if (birth.length() == 6) {
                        if (!isValidBirth(birth)) {
                            payerBirthInput.setError(getString(R.string.account_error_birth_wrong));
                        } else {
                            if (!isAdultBirth(birth)) {
                                payerBirthInput.setError(getString(R.string.account_error_birth_minor));
                            }
                        }
                    } else {
                        if (birth.length() > 6) {
                            payerBirthInput.setError(getString(R.string.account_error_birth_wrong));
                        }
                    }
                }
            });
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, marking and focusing that
     * field. The order is: name empty, phone empty, then for rocket check-in birth empty,
     * malformed, or under 19, and last the phone pattern. Returns true only when every check
     * passes.
     */
    private boolean validateInputs() {
        boolean result = false;

        final String name = payerNameInput.getText().toString();
        final String phone = payerPhoneInput.getText().toString();
        final String birth = payerBirthInput.getText().toString();

        if (TextUtils.isEmpty(name)) {
            payerNameInput.setError(getString(R.string.account_error_name_empty));
            payerNameInput.requestFocus();
        } else if (TextUtils.isEmpty(phone)) {
            payerPhoneInput.setError(getString(R.string.account_error_phone_empty));
            payerPhoneInput.requestFocus();
        } else if (rocketCheckin && TextUtils.isEmpty(birth)) {
            payerBirthInput.setError(getString(R.string.account_error_birth_empty));
            payerBirthInput.requestFocus();
        } else {
            if (rocketCheckin && !isValidBirth(birth)) {
                payerBirthInput.setError(getString(R.string.account_error_birth_wrong));
                payerBirthInput.requestFocus();
            } else if (rocketCheckin && !isAdultBirth(birth)) {
                payerBirthInput.setError(getString(R.string.account_error_birth_minor));
                payerBirthInput.requestFocus();
            } else {
                if (!isPhoneValid(phone)) {
                    payerPhoneInput.setError(getString(R.string.account_error_phone_wrong));
                    payerPhoneInput.requestFocus();
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * After the base handling of an expired date, this screen also closes.
     */
    @Override
    public void dateOverListener() {
        super.dateOverListener();
        finish();
    }

    /**
     * Every close, including those after network errors, uses the back transition animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
    }

    /**
     * Code 9001 (card registration) reloads the cards whatever the result. SEOS setup OK starts
     * SeosService and waits for its broadcast, if SEOS is usable. Rocket confirm OK logs checkout
     * and shows the signature panel. The need-card result changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9001) {
            showWaitingDialog();
            requestCreditcards();
        } else {
            if (requestCode == requestSeosSetup) {
                if (resultCode == RESULT_OK) {
                    //execute seos setup
                    if (HottelUtil.checkSEOSUsable(PaymentActivity.this)) {
                        showWaitingDialog();
                        registerSeosReceiver();
                        startService(new Intent(PaymentActivity.this, SeosService.class));
                    }
                }
            } else if (requestCode == requestNeedCard) {
                if (resultCode == RESULT_OK) {

                }
            } else if (requestCode == requestRocketConfirm) {
                if (resultCode == RESULT_OK) {
                    AnalyticsTracker.measureAction(PaymentActivity.this, "checkout",
                            purchaseDetail, String.format(getString(R.string.ga_pay), purchaseDetail.getName()));
                    showLayouts(signatureLayout, backgroundLayout);
                }
            }
        }
    }

    /**
     * Closes the topmost open element first, in the order confirm panel, signature panel, coin
     * panel, phone picker, business list. Only when none is open does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (confirmLayout.getVisibility() == View.VISIBLE) {
            hideLayouts(confirmLayout, backgroundLayout);
        } else if (signatureLayout.getVisibility() == View.VISIBLE) {
            hideLayouts(signatureLayout, backgroundLayout);
        } else if (useCoinLayout.getVisibility() == View.VISIBLE) {
            hideLayouts(useCoinLayout, backgroundLayout);
        } else if (phoneCodeShown) {
            hidePhoneCodeFragment();
        } else if (dropdownOpen) {
            hideBusinessDropdown();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * An instance recreated with saved state closes at once instead of rebuilding. Otherwise it
     * sets up the toolbar, parses purchaseDetail, binds views and listeners and configures the
     * business dropdown. Then it calls loadPaymentInfo, checks SEOS state and adds the input
     * watchers, in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            finish();
        } else {
            overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);

            setContentView(R.layout.activity_payment);

            toolbar = (Toolbar) findViewById(R.id.tool_bar);

            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PaymentActivity.this.onBackPressed();
                }
            });

            TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
            toolbarTitle.setText(R.string.payment_title);

            // purchaseDetail must be parsed before loadPaymentInfo, which logs an analytics event
            // with its name.
            purchaseDetail = HottelServerApi.getGson().fromJson(getIntent().getStringExtra("ga_purchage_detail"), Hotel.class);

            // Created before loadPaymentInfo, whose user info request shows it.
            waitingDialog = new LoadingDialog(PaymentActivity.this);

            payerNameInput = (EditText) findViewById(R.id.edittext_name);
            payerPhoneInput = (EditText) findViewById(R.id.edittext_phone);
            payerBirthInput = (EditText) findViewById(R.id.edittext_birth);
            hotelNameText = (TextView) findViewById(R.id.textview_hotel);
            roomNameText = (TextView) findViewById(R.id.textview_room);
            checkinText = (TextView) findViewById(R.id.textview_checkin);
            checkoutText = (TextView) findViewById(R.id.textview_checkout);
            stayDayText = (TextView) findViewById(R.id.textview_stay_day);
            afterTimeText = (TextView) findViewById(R.id.textview_after);
            signatureAfterText = (TextView) findViewById(R.id.textview_signature_after);
            originalPriceText = (TextView) findViewById(R.id.textview_priceoriginal);
            coinUseText = (TextView) findViewById(R.id.textview_coin);
            availableCoinText = (TextView) findViewById(R.id.textview_available_coin);
            paymentAmountText = (TextView) findViewById(R.id.textview_payment);
            signatureView = (SignatureView) findViewById(R.id.signature);
            hottelPayRadio = (RadioButton) findViewById(R.id.radio_hottelpay);
            creditcardRadio = (RadioButton) findViewById(R.id.radio_creditcard);
            bankRadio = (RadioButton) findViewById(R.id.radio_bank);
            payAppRadio = (RadioButton) findViewById(R.id.radio_payapp);
            radioMobilePay = (RadioButton) findViewById(R.id.radio_mobilepay);

            hottelPayLabel = (TextView) findViewById(R.id.radio_hottelpay_text);
            creditcardLabel = (TextView) findViewById(R.id.radio_creditcard_text);
            bankLabel = (TextView) findViewById(R.id.radio_bank_text);
            payAppLabel = (TextView) findViewById(R.id.radio_payapp_text);
            mobilePayLabel = (TextView) findViewById(R.id.radio_mobilepay_text);

            paymentMethodLayout = findViewById(R.id.layout_payment_method);

            findViewById(R.id.layout_coin).setOnClickListener(buttonClickListener);
            findViewById(R.id.button_payment).setOnClickListener(buttonClickListener);
            findViewById(R.id.button_confirm).setOnClickListener(buttonClickListener);
            findViewById(R.id.button_signature_confirm).setOnClickListener(buttonClickListener);

            hottelPayButton = findViewById(R.id.button_hottelpay);
            creditcardButton = findViewById(R.id.button_creditcard);
            bankButton = findViewById(R.id.button_bank);
            payAppButton = findViewById(R.id.button_payapp);
            mobilePayButton = findViewById(R.id.button_mobilepay);

            hottelPayButton.setOnClickListener(buttonClickListener);
            creditcardButton.setOnClickListener(buttonClickListener);
            bankButton.setOnClickListener(buttonClickListener);
            payAppButton.setOnClickListener(buttonClickListener);
            mobilePayButton.setOnClickListener(buttonClickListener);

            paymentLayout = findViewById(R.id.layout_payment);
            backgroundLayout = findViewById(R.id.layout_background);
            backgroundLayout.setOnClickListener(buttonClickListener);
            useCoinLayout = findViewById(R.id.layout_use_coin);
            confirmLayout = findViewById(R.id.layout_confirm);
            signatureLayout = findViewById(R.id.layout_signature);

            findViewById(R.id.use_coin_close).setOnClickListener(buttonClickListener);
            findViewById(R.id.payment_confirm_close).setOnClickListener(buttonClickListener);
            findViewById(R.id.payment_signature_close).setOnClickListener(buttonClickListener);


            cardTypeIcons = new HashMap<Integer, Integer>();
            cardTypeIcons.put(1, R.drawable.img_pay_credit_card_01);
            cardTypeIcons.put(3, R.drawable.img_pay_credit_card_03);
            cardTypeIcons.put(4, R.drawable.img_pay_credit_card_04);
            cardTypeIcons.put(6, R.drawable.img_pay_credit_card_06);
            cardTypeIcons.put(11, R.drawable.img_pay_credit_card_11);
            cardTypeIcons.put(12, R.drawable.img_pay_credit_card_12);
            cardTypeIcons.put(14, R.drawable.img_pay_credit_card_14);
            cardTypeIcons.put(15, R.drawable.img_pay_credit_card_15);
            cardTypeIcons.put(16, R.drawable.img_pay_credit_card_16);
            cardTypeIcons.put(17, R.drawable.img_pay_credit_card_17);

            coinParentLayout = findViewById(R.id.layout_coin_parent);
            promotionLayout = findViewById(R.id.layout_promotion);
            promotionTitle = (TextView) findViewById(R.id.textview_promotion_title);
            promotionText = (TextView) findViewById(R.id.textview_promotion);

            cardImageViews = new HashMap<>();
            // Only position "41" has an image view, so updatePromotionViews skips all other
            // promotion positions.
            cardImageViews.put("41", (ImageView) findViewById(R.id.imageview_41));

            businessFragmentContainer = findViewById(R.id.layout_fragment);
            phoneCodeText = (TextView) findViewById(R.id.textview_phonecode);
            phoneCodeText.setOnClickListener(buttonClickListener);
            phoneCodeContainer = findViewById(R.id.layout_disable);
            phoneCodeContainer.setOnClickListener(buttonClickListener);
            dropdownTitle = (TextView) findViewById(R.id.title_dropdown);
            businessCommentLayout = findViewById(R.id.layout_business_comment);
            businessCommentInput = (EditText) findViewById(R.id.edittext_business_comment);
            dropdownTitleLayout = findViewById(R.id.layout_dropdown_title);
            dropdownDivider = findViewById(R.id.divider_dropdown);
            dropdownLayout = findViewById(R.id.layout_dropdown);
            dropdownArrow = (ImageView) findViewById(R.id.view_dropdown);

            // Starts on the personal account. Only business users get a clickable dropdown and a
            // taller title row.
            businessType = getString(R.string.customer_type_personal);
            isBusiness = HotelManager.getInstance() != null && HotelManager.getInstance().IsBusiness();
            if (isBusiness) {

                dropdownLayout.setOnClickListener(buttonClickListener);
                String dropdownTitleText = getString(R.string.payment_method_business) + " - " + getString(R.string.customer_type_personal);
                dropdownTitle.setText(dropdownTitleText);
                dropdownArrow.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.payment_method_business_height)
                );
                dropdownTitleLayout.setLayoutParams(params);
            }

            loadPaymentInfo();

            if (purchaseDetail != null) {
                AnalyticsTracker.GA_screenTracker(this, String.format(getString(R.string.ga_pay), purchaseDetail.getName()));
            }

            // Fills seosSetupId ahead of the booking request when SEOS is usable; the boolean
            // result is not used.
            if (HottelUtil.checkSEOSUsable(PaymentActivity.this)) {
                isSeosSetupComplete();
            } else {
                seosSetupId = null;
            }

            addInputWatchers();
        }
    }

    /**
     * Unregisters the SEOS receiver for rocket check-in when SEOS is usable and a receiver exists.
     * An IllegalArgumentException from a receiver that is not registered is caught.
     */
    @Override
    protected void onPause() {
        if (rocketCheckin && HottelUtil.checkSEOSUsable(PaymentActivity.this) && seosReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(PaymentActivity.this).unregisterReceiver(seosReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    /**
     * Records this screen and the hotel name, or null when there is no booking summary, in
     * preferences.
     */
    @Override
    protected void onResume() {

        HottelUtil.getPreference().setPreferences("chathead_funnel_screen", getString(R.string.ga_pay));

        if (purchaseDetail != null) {
            HottelUtil.getPreference().setPreferences("chathead_funnel_hotel", purchaseDetail.getName());
        } else {
            HottelUtil.getPreference().setPreferences("chathead_funnel_hotel", null);
        }

        super.onResume();
    }

    /**
     * Reports the activity start to Google Analytics; onStop reports the matching stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(PaymentActivity.this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(PaymentActivity.this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Closes the picker and shows the chosen code as "country (code)", passing "(" and the brand
     * color to the span helper.
     */
    @Override
    public void phoneCodeItemListener(String country, String code) {
        hidePhoneCodeFragment();
        String formattedCode = country + " (" + code + ")";
        phoneCodeText.setText(HottelUtil.createForegroundColorSpan(formattedCode, "(", getResources().getColor(R.color.hottel_color)));
    }


    /**
     * Applies the chosen account. Personal restores coins, promotions and all five methods and
     * hides the memo field. A business id hides coins, promotions and promotion images, leaves
     * only the saved-card method and shows the memo field. The title uses the business name at the
     * same position in the user's list. Ends by refiltering the cards.
     */
    @Override
    public void typeItemSelectedListener(String type, int position) {
        hideBusinessDropdown();
        businessType = type;

        String dropdownTitleText;
        String personalType = getString(R.string.customer_type_personal);

        if (businessType.equalsIgnoreCase(personalType)) {

            dropdownTitleText = getString(R.string.payment_method_business) + " - " + getString(R.string.customer_type_personal);
            coinParentLayout.setVisibility(View.VISIBLE);
            // Promotions come back only if the user info response returned any.
            promotionLayout.setVisibility(promotions.size() > 0 ? View.VISIBLE : View.GONE);

            hottelPayButton.setVisibility(View.VISIBLE);
            creditcardButton.setVisibility(View.VISIBLE);
            bankButton.setVisibility(View.VISIBLE);
            payAppButton.setVisibility(View.VISIBLE);
            mobilePayButton.setVisibility(View.VISIBLE);
            businessCommentLayout.setVisibility(View.GONE);

            updatePromotionViews();

        } else {
            UserInfo u = HotelManager.getInstance().getUserInformation();

            dropdownTitleText = getString(R.string.payment_method_business) + " - " + u.getBusinessNameList().get(position);
            coinParentLayout.setVisibility(View.GONE);
            promotionLayout.setVisibility(View.GONE);

            hottelPayButton.setVisibility(View.VISIBLE);
            creditcardButton.setVisibility(View.GONE);
            bankButton.setVisibility(View.GONE);
            payAppButton.setVisibility(View.GONE);
            mobilePayButton.setVisibility(View.GONE);
            businessCommentLayout.setVisibility(View.VISIBLE);

            for (ImageView i : cardImageViews.values()) {
                i.setVisibility(View.GONE);
            }
        }

        dropdownTitle.setText(dropdownTitleText);

        applyCreditcardList();
    }
}
