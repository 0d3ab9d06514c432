/*
 * Runs the login screen. It shows a swipeable tutorial, hosts the Facebook and Kakao login
 * fragments, offers AccountKit phone and email buttons, and turns the terms and privacy phrases in
 * the notice text into links. An AccountKit login goes from a button to startAccountKitLogin,
 * which launches AccountKitActivity for a result. onActivityResult then calls
 * fetchAccountKitAccount, which writes user_id and login_type to preferences. LoginSuccess reads
 * those values back and opens MainActivity. In onStart, Branch deep-link data fills hotelId,
 * checkinDate and couponCode, and openMainActivity forwards them as extras, so a link opened
 * before login still takes effect after it.
 */
package com.elterio.me.hottel.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.kakao.auth.Session;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.util.BackPressHandler;
import com.elterio.me.hottel.util.PreferenceHelper;
import com.elterio.me.hottel.widget.CirclePageIndicator_v2;
import com.elterio.me.hottel.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

/**
 * Implements LoginListener, so LoginAttempt, LoginFail and LoginSuccess can be called from outside
 * this class as well as from the AccountKit flow inside it.
 */
public class LoginActivity extends AppCompatActivity implements LoginListener {

    private static final LogHub LOGGER = LogHub.INSTANCE;

    /**
     * The pager takes its page count from tutorialImageIds (four entries). instantiateItem reads
     * tutorialTitleIds and tutorialDescIds at the same position, so those arrays must be at least
     * as long as tutorialImageIds.
     */
    private static int[] tutorialImageIds = {R.drawable.bg_tutorial_1, R.drawable.bg_tutorial_2, R.drawable.bg_tutorial_3, R.drawable.bg_tutorial_4},
            tutorialImageIdsShort = {R.drawable.bg_tutorial_1, R.drawable.bg_tutorial_2, R.drawable.bg_tutorial_3};
    private static int[] tutorialTitleIds = {R.string.login_tutorial_1_title, R.string.login_tutorial_2_title, R.string.login_tutorial_3_title, R.string.login_tutorial_4_title};
    private static int[] tutorialDescIds = {R.string.login_tutorial_1_desc, R.string.login_tutorial_2_desc, R.string.login_tutorial_3_desc, R.string.login_tutorial_4_desc};

    private static final String facebookFragmentTag = "facebookFragment", kakaoFragmentTag = "kakaoFragment";
    /**
     * onActivityResult acts only on accountKitRequestCode. branchDialogRequestCode is passed to
     * the deep-link dialog when it is started for a result.
     */
    private static final int accountKitRequestCode = 1001
            , branchDialogRequestCode = 2001;

    private LoadingDialog loadingDialog;
    private PreferenceHelper preference;
    private FacebookLoginFragment facebookFragment;
    private KakaoLoginFragment kakaoFragment;
    private BackPressHandler backPressHandler;

    private ViewPager viewPager;
    private CirclePageIndicator_v2 pageIndicator;
    private TextView noticeText;
    private ImageButton phoneButton, emailButton;
    /**
     * Filled by LoginSuccess from preferences, with empty-string defaults, just before leaving for
     * MainActivity.
     */
    private String userId, userName, userImage, userThumbnail;
    private LoginType loginType;
    /**
     * Set from Branch referring parameters in onStart. openMainActivity reads hotelId, checkinDate
     * and couponCode; hotelName, hotelImageUrl and couponAmount are used only to build the dialog
     * text.
     */
    private String hotelId, checkinDate, hotelName, hotelImageUrl
            , couponCode, couponAmount;
    /**
     * Set to true once LoginSuccess runs, whatever the login type is.
     */
    private boolean loggedIn;
    private int defaultTimeout = 4000;

    /**
     * Saves loginType in a field because fetchAccountKitAccount later reads it, after the
     * AccountKit activity returns, to choose between the phone type (3) and the email type (4).
     * The launch is wrapped in a LoginCompleteCallback. The switch has only a default branch, so
     * every type runs it at once.
     */
    private void startAccountKitLogin(LoginType loginType) {
        this.loginType = loginType;
        final Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder
                = buildAccountKitConfiguration(loginType);

        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        // Delays startActivityForResult behind the same callback type that
        // pendingPermissionCallbacks stores. The launch can therefore run either right away or
        // after a permission grant.
        LoginCompleteCallback callback = new LoginCompleteCallback() {
            @Override
            public void onComplete() {
                startActivityForResult(intent, accountKitRequestCode);
            }
        };
        switch (loginType) {
            default:
                callback.onComplete();
                break;
        }
    }

    /**
     * Builds a SpannableString in which the first occurrence of termsText and of privacyTermsText
     * each becomes a clickable, coloured link. If a phrase is not found, indexOf returns -1 and
     * that phrase stays plain. For example, in "Agree to Terms" the phrase "Terms" starts at 9, so
     * the span covers 9 to 14. The end is exclusive, so typing at either edge does not widen the
     * span.
     */
    private void applyTermsLinks(String message, String termsText, String privacyTermsText, int linkTextColor, int linkBackgroundColour) {
        final SpannableString spannableString = new SpannableString(message);

        // A tap on the terms phrase opens WebViewActivity with a title and a page URL as extras.
        final ClickableSpan clickableTermsSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent2 = new Intent(LoginActivity.this, WebViewActivity.class);
                intent2.putExtra("title", getString(R.string.setting_terms));
                intent2.putExtra("url", "http://app.example/view3/terms");
                startActivity(intent2);
            }

            @Override
            public void updateDrawState(TextPaint ds) {     // override updateDrawState
                // super sets the paint colour for a link, then the underline is forced on so the
                // phrase still reads as a link.
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
        // Works the same as the terms span, but for the privacy phrase and its page.
        final ClickableSpan clickablePrivacyTermsSpan = new ClickableSpan() {

            @Override
            public void onClick(View view) {
                Intent intent2 = new Intent(LoginActivity.this, WebViewActivity.class);
                intent2.setClass(LoginActivity.this, WebViewActivity.class);
                intent2.putExtra("title", getString(R.string.setting_privacy));
                intent2.putExtra("url", "http://app.example/view3/privacy");
                startActivity(intent2);
            }

            @Override
            public void updateDrawState(TextPaint ds) {     // override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };

        int termsStartIndex = message.indexOf(termsText);
        if (termsStartIndex >= 0) {
            spannableString.setSpan(
                    clickableTermsSpan,
                    termsStartIndex,
                    termsStartIndex + termsText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Colours the same range as the clickable span with linkTextColor.
            spannableString.setSpan(
                    new ForegroundColorSpan(linkTextColor),
                    termsStartIndex,
                    termsStartIndex + termsText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int privacyStartindex = message.indexOf(privacyTermsText);
        if (privacyStartindex >= 0) {
            spannableString.setSpan(
                    clickablePrivacyTermsSpan,
                    privacyStartindex,
                    privacyStartindex + privacyTermsText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    new ForegroundColorSpan(linkTextColor),
                    privacyStartindex,
                    privacyStartindex + privacyTermsText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without LinkMovementMethod the TextView never sends touches to the ClickableSpans.
        // SPANNABLE keeps the spans in the text the view holds.
        noticeText.setLinksClickable(true);
        noticeText.setMovementMethod(LinkMovementMethod.getInstance());
        noticeText.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * Packs the title, content, image URL, button label and single-button flag into extras for
     * DialogBranchImage. The title_value and content_value extras carry the value that goes with
     * each text. The dialog is started for a result under the given requestCode.
     */
    private void showBranchDialog(String message, String messageValue
            , String message_2, String message_2_value
            , String image, String button, int requestCode
            , boolean showOneBtn) {
        Intent deeplinkDlgIntent = new Intent(LoginActivity.this, DialogBranchImage.class);
        deeplinkDlgIntent.putExtra("title", message);
        deeplinkDlgIntent.putExtra("title_value", messageValue);

        deeplinkDlgIntent.putExtra("content", message_2);
        deeplinkDlgIntent.putExtra("content_value", message_2_value);

        deeplinkDlgIntent.putExtra("image_url", image);
        deeplinkDlgIntent.putExtra("btn", button);

        deeplinkDlgIntent.putExtra("oneBtn", showOneBtn);
        startActivityForResult(deeplinkDlgIntent, requestCode);
    }

    /**
     * TOKEN as the response type makes a successful result carry an access token, which
     * onActivityResult stores. KR preselects the country for phone-number entry.
     */
    @NonNull
    private AccountKitConfiguration.AccountKitConfigurationBuilder buildAccountKitConfiguration(final LoginType loginType) {
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(loginType, AccountKitActivity.ResponseType.TOKEN);
        configurationBuilder.setDefaultCountryCode("KR");
        return configurationBuilder;
    }

    /**
     * Looks up the signed-in AccountKit account asynchronously. It stores the id with an "AK."
     * prefix, so id 123 becomes "AK.123", and sets login_already. It records login_type 3 with the
     * raw phone number, or 4 with the email. LoginSuccess reads login_type back, so the type must
     * be written before that call.
     */
    private void fetchAccountKitAccount() {
        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
            @Override
            public void onSuccess(final Account account) {
                String accountKitId_2 = account.getId();
                Logger2.v(Logger2.LogLevel.U, "Login FACEBOOK_ACCOUNTKIT_REQUEST_CODE accountKitId_2 " + accountKitId_2);
                HottelUtil.getPreference().setPreferences("user_id", "AK." + accountKitId_2);
                HottelUtil.getPreference().setPreferences("login_already", true);
                if (loginType == LoginType.PHONE) {
                    HottelUtil.getPreference().setPreferences("login_type", 3);
                    // A phone login can return no phone number object. In that case user_phone is
                    // not written, and any older value stays in place.
                    if (account.getPhoneNumber() != null) {
                        String phoneNumberString = account.getPhoneNumber().getRawPhoneNumber();
                        HottelUtil.getPreference().setPreferences("user_phone", phoneNumberString);
                    }
                } else {
                    HottelUtil.getPreference().setPreferences("login_type", 4);
                    HottelUtil.getPreference().setPreferences("user_email", account.getEmail());
                }
                LoginSuccess();
            }

            @Override
            public void onError(final AccountKitError error) {
                // Shows the error text, then restores the login buttons so the user can try again.
                Toast.makeText(LoginActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                LoginFail();
            }
        });
    }

    /**
     * A single deferred action. startAccountKitLogin uses it to launch AccountKit, and
     * pendingPermissionCallbacks keeps such actions keyed by request code.
     */
    private interface LoginCompleteCallback {
        void onComplete();
    }

    private void proceedAfterLogin() {
        openMainActivity();
    }

    /**
     * NEW_TASK with CLEAR_TASK starts MainActivity as the root of a fresh task, so Back cannot
     * return to this login screen. The hotel extras are added only when both the id and the
     * check-in date are non-empty. The coupon code is added on its own.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (hotelId != null && !hotelId.isEmpty()
                && checkinDate != null && !checkinDate.isEmpty()) {
            intent.putExtra("deep_link_hotel_id", hotelId);
            intent.putExtra("deep_link_hotel_checkin", checkinDate);
        }
        if (couponCode != null && !couponCode.isEmpty()) {
            intent.putExtra("deep_link_coupone_code", couponCode);
        }
        startActivity(intent);
        finish();
        // Called after startActivity and finish so that this exit animation replaces the default
        // transition.
        overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
    }

    @Override
    public void LoginAttempt(int loginType) {
        if (loginType == 1) {
            findViewById(R.id.kakao_layer_fragment).setVisibility(View.GONE);
            findViewById(R.id.facebook_layer_fragment).setVisibility(View.GONE);
            phoneButton.setVisibility(View.GONE);
            emailButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void LoginFail() {
        findViewById(R.id.facebook_layer_fragment).setVisibility(View.VISIBLE);
        findViewById(R.id.kakao_layer_fragment).setVisibility(View.VISIBLE);
        phoneButton.setVisibility(View.VISIBLE);
        emailButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void LoginSuccess() {
        loggedIn = true;
        int loginType = preference.getIntPreferences("login_type");
        switch (loginType) {
            case 1:
                AnalyticsTracker.GA_eventTracker_default(this,
                        getString(R.string.ga_login), "로그인", "로그인수단", "페이스북", -1);
                break;
            case 2:
                AnalyticsTracker.GA_eventTracker_default(this,
                        getString(R.string.ga_login), "로그인", "로그인수단", "카카오", -1);
                break;
            case 3:
                AnalyticsTracker.GA_eventTracker_default(this,
                        getString(R.string.ga_login), "로그인", "로그인수단", "어카운트킷_휴대폰", -1);
                break;
            case 4:
                AnalyticsTracker.GA_eventTracker_default(this,
                        getString(R.string.ga_login), "로그인", "로그인수단", "어카운트킷_이메일", -1);
                break;
        }
        // Both branches read the same four preferences. The Kakao branch (type 2) differs only in
        // the extra log line.
        if (loginType == 1 || loginType == 3 || loginType == 4) {
            userId = HottelUtil.getPreference().getStringPreferences("user_id", "");
            userName = HottelUtil.getPreference().getStringPreferences("user_name", "");
            userThumbnail = HottelUtil.getPreference().getStringPreferences("user_thumbnail", "");
            userImage = HottelUtil.getPreference().getStringPreferences("user_image", "");
            proceedAfterLogin();
        } else if (loginType == 2) {
            Logger2.v(Logger2.LogLevel.U, "LoginSuccess LOGIN_KAKAOTALK ");
            userId = HottelUtil.getPreference().getStringPreferences("user_id", "");
            userName = HottelUtil.getPreference().getStringPreferences("user_name", "");
            userThumbnail = HottelUtil.getPreference().getStringPreferences("user_thumbnail", "");
            userImage = HottelUtil.getPreference().getStringPreferences("user_image", "");
            proceedAfterLogin();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (!Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == accountKitRequestCode) {
                final AccountKitLoginResult loginResult = AccountKit.loginResultWithIntent(data);
                if (loginResult.getError() != null) {
                    Toast.makeText(LoginActivity.this, loginResult.getError().getErrorType().getMessage(), Toast.LENGTH_LONG).show();
                    LoginFail();
                } else if (loginResult.wasCancelled()) {
                    LoginFail();
                } else if (loginResult.getAccessToken() != null) {
                    HottelUtil.getPreference().setPreferences("access_token", loginResult.getAccessToken().getToken());
                    Logger2.v(Logger2.LogLevel.U, "Login FACEBOOK_ACCOUNTKIT_REQUEST_CODE accountKitId_1 " + loginResult.getAccessToken().getAccountId());
                    fetchAccountKitAccount();
                } else {
                    fetchAccountKitAccount();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Logger2.v(Logger2.LogLevel.U, "Login onBackPressed ");
        backPressHandler.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
        setContentView(R.layout.activity_login);
        loadingDialog = new LoadingDialog(this);
        preference = HottelUtil.createPreference(this);
        backPressHandler = new BackPressHandler(this);
        pageIndicator = (CirclePageIndicator_v2) findViewById(R.id.circlepageindicator);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new TutorialPagerAdapter());

        pageIndicator.setOnPageChangeListener(pageChangeListener);
        pageIndicator.setViewPager(viewPager);

        noticeText = (TextView) findViewById(R.id.textview_notice);

        phoneButton = (ImageButton) findViewById(R.id.button_facebook_phone);
        phoneButton.setOnClickListener(buttonClickListener);
        emailButton = (ImageButton) findViewById(R.id.button_facebook_email);
        emailButton.setOnClickListener(buttonClickListener);

        // Fragments are added only on first creation. After the activity is recreated, the
        // FragmentManager has already restored them, so they are found by container id. Adding
        // them again would put two fragments in each container.
        if (savedInstanceState == null) {
            Logger2.v(Logger2.LogLevel.U, "Login savedInstanceState null ");
            facebookFragment = new FacebookLoginFragment();
            kakaoFragment = new KakaoLoginFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.facebook_layer_fragment, facebookFragment)
                    .add(R.id.kakao_layer_fragment, kakaoFragment)
                    .commit();
        } else {
            Logger2.v(Logger2.LogLevel.U, "Login savedInstanceState not null ");
            facebookFragment = (FacebookLoginFragment) getSupportFragmentManager().findFragmentById(R.id.facebook_layer_fragment);
            kakaoFragment = (KakaoLoginFragment) getSupportFragmentManager().findFragmentById(R.id.kakao_layer_fragment);
        }

        AnalyticsTracker.GA_screenTracker_default(this, getString(R.string.ga_login));
        // Passes the notice text, the two phrases to link and the link colour. The background
        // argument is not read inside applyTermsLinks.
        applyTermsLinks(getString(R.string.privacy_notice), getString(R.string.emphasis_notice), getString(R.string.emphasis_privacy), getResources().getColor(R.color.cold4cece), 0x1);
    }

    @Override
    protected void onDestroy() {
        Logger2.v(Logger2.LogLevel.U, "Login Destroy ");
        super.onDestroy();
    }

    /**
     * Each page is a freshly inflated view, added to the container and returned as its own key.
     * isViewFromObject can therefore compare identities, and destroyItem removes that same view.
     */
    private final class TutorialPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Gives four pages. The title and description arrays are indexed by these positions.
            return tutorialImageIds.length;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            View view = getLayoutInflater().inflate(R.layout.view_login_message, container, false);

            ImageView imageView = (ImageView) view.findViewById(R.id.textview_image);

            TextView title = (TextView) view.findViewById(R.id.textview_tutorial_title);
            TextView desc = (TextView) view.findViewById(R.id.textview_tutorial_desc);

            // Glide loads the local drawable by resource id, cross-fading it in and cropping it to
            // fill the ImageView.
            Glide.with(LoginActivity.this)
                    .load(tutorialImageIds[position])
                    .crossFade()
                    .centerCrop()
                    .into(imageView);

            title.setText(tutorialTitleIds[position]);
            desc.setText(tutorialDescIds[position]);

            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        final LoginCompleteCallback onCompleteCallback = pendingPermissionCallbacks.remove(requestCode);
        if (onCompleteCallback != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onCompleteCallback.onComplete();
        }
    }

    /**
     * Maps a permission request code to the action to run once the permission is granted.
     * onRequestPermissionsResult removes entries from it.
     */
    private final Map<Integer, LoginCompleteCallback> pendingPermissionCallbacks = new HashMap<>();

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        final Branch branch = Branch.getInstance();
        // Branch init
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // Works only on a successful callback with parameters, and only when
                // +clicked_branch_link is present and true.
                if (error == null) {
                    if (referringParams == null)
                        return;
                    // params are the deep linked params associated with the link that the user clicked before showing up
                    LOGGER.addLogEntry(LoginActivity.this.getClass(), "deep link data: " + referringParams.toString());
                    if (referringParams.has("+clicked_branch_link")) {
                        try {
                            boolean clicked = referringParams.getBoolean("+clicked_branch_link");
                            if (clicked) {
                                Branch.getInstance().userCompletedAction("initSession_referrringParams", referringParams);
                                // The hotel path needs hotel_id and checkin. hotel_name and
                                // hotel_image are read with getString, which throws a
                                // JSONException if either key is missing. The catch below then
                                // ends the handling, but hotelId and checkinDate have already been
                                // set.
                                if (referringParams.has("hotel_id") && referringParams.has("checkin")) {
                                    String title, contentString, collapseValue, imageUrl, btnStr;

                                    hotelId = referringParams.getString("hotel_id");
                                    checkinDate = referringParams.getString("checkin");
                                    hotelName = referringParams.getString("hotel_name");
                                    hotelImageUrl = referringParams.getString("hotel_image");
                                    if (referringParams.has("coupon_code")
                                            && referringParams.has("coupon_amount")) {
                                        couponCode = referringParams.getString("coupon_code");
                                        couponAmount = referringParams.getString("coupon_amount");
                                        LOGGER.addLogEntry(LoginActivity.this.getClass()
                                                , "deep link coupon code : " + couponCode);
                                    }

                                    LOGGER.addLogEntry(LoginActivity.this.getClass()
                                            , "deep link hotel_id: " + hotelId);
                                    LOGGER.addLogEntry(LoginActivity.this.getClass()
                                            , "deep link checkin: " + checkinDate);
                                    LOGGER.addLogEntry(LoginActivity.this.getClass()
                                            , "deep link name: " + hotelName);
                                    LOGGER.addLogEntry(LoginActivity.this.getClass()
                                            , "deep link image: " + hotelImageUrl);

                                    // A non-empty coupon selects the coupon dialog, with
                                    // couponAmount formatted into the description, for example
                                    // "5000". Without a coupon, the hotel dialog uses the hotel
                                    // name instead. Both dialogs use the hotel image.
                                    if (couponCode != null && !couponCode.isEmpty()) {
                                        title = getString(R.string.dialog_branch_coupone_title);
                                        contentString = String.format(getString(R.string.dialog_branch_coupone_desc), couponAmount);
                                        collapseValue = couponAmount;
                                        imageUrl = hotelImageUrl;
                                        btnStr = getString(R.string.dialog_branch_btn_coupone);
                                    } else {
                                        title = getString(R.string.dialog_branch_image_title);
                                        contentString = String.format(getString(R.string.dialog_branch_image_desc), hotelName);
                                        collapseValue = hotelName;
                                        imageUrl = hotelImageUrl;
                                        btnStr = getString(R.string.dialog_login);
                                    }
                                    // The title has no separate value, and the dialog shows one
                                    // button.
                                    showBranchDialog(title, null, contentString, collapseValue, imageUrl, btnStr, branchDialogRequestCode, true);
                                } else if (referringParams.has("app_name")
                                        && referringParams.has("coupon_code")
                                        && referringParams.has("coupon_amount")) {
                                    // The signup-coupon path needs app_name, coupon_code and
                                    // coupon_amount, and also hotel_image, which getString
                                    // requires. The dialog appears only if the coupon code is
                                    // non-empty.
                                    String contentString, collapseValue, title, btnStr;

                                    String appName = referringParams.getString("app_name");
                                    couponCode = referringParams.getString("coupon_code");
                                    couponAmount = referringParams.getString("coupon_amount");
                                    hotelImageUrl = referringParams.getString("hotel_image");
                                    LOGGER.addLogEntry(LoginActivity.this.getClass()
                                            , "deep link coupon code : " + couponCode);
                                    LOGGER.addLogEntry(LoginActivity.this.getClass()
                                            , "deep link coupon amount : " + couponAmount);

                                    if (couponCode != null && !couponCode.isEmpty()) {
                                        title = String.format(getString(R.string.dialog_branch_signup_coupone_title), appName);
                                        contentString = String.format(getString(R.string.dialog_branch_signup_coupone_desc), couponAmount);
                                        collapseValue = couponAmount;
                                        btnStr = getString(R.string.dialog_branch_btn_coupone);
                                        showBranchDialog(title, null, contentString, collapseValue, hotelImageUrl, btnStr, branchDialogRequestCode, true);
                                    }
                                }
                            }
                        } catch (JSONException jsonException) {
                            // A malformed or missing field stops the rest of the deep-link
                            // handling. Fields assigned before the failure keep their values.
                            jsonException.printStackTrace();
                        }
                    }
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    protected void onStop() {
        // Reports the stop before super.onStop, matching the start report in onStart.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Works out the direction of a swipe between tutorial pages from scroll callbacks. It keeps
     * state across callbacks: the last page it handled, the source and target pages, and whether
     * the swipe moves forward.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        private int lastScrollPage;
        private int sourcePage;
        private int targetPage;
        private boolean forward;

        @Override
        public void onPageScrollStateChanged(int state) {
            int currentFocusedPage = viewPager.getCurrentItem();
            if (state == 0) {    // SCROLL_STATE_IDLE
                if (sourcePage != currentFocusedPage) {
                } else {
                }
            } else if (state == 1)  // SCROLL_STATE_DRAGGING
            {
                // Resets lastScrollPage to -1 when a drag starts, so the next onPageScrolled call
                // with a non-zero offset is handled fresh.
                lastScrollPage = -1;
                targetPage = currentFocusedPage;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            //현재 스크롤중인지, 멈춘 상태인데 다시 호출 된 것은 아닌지 검사
            if (positionOffset != 0 && lastScrollPage != position) {
                // position is the page on the left and positionOffset is how far the view has
                // moved toward position + 1. If the offset is past 0.5, the swipe counts as
                // forward. For example, position 1 with offset 0.7 gives source 1 and target 2.
                // With offset 0.3 it gives source 2 and target 1, moving backward.
                lastScrollPage = position;
                //현재 페이지에서 오른쪽으로 스크롤 한 것인지, 왼쪽으로 스크롤 한 것인지 검사
                if (positionOffset > 0.5f) {
                    //오른쪽으로 snap
                    sourcePage = position;
                    targetPage = position + 1;
                    forward = true;
                } else {
                    //왼쪽으로 snap
                    sourcePage = position + 1;
                    targetPage = position;
                    forward = false;
                }
            }
        }

        @Override
        public void onPageSelected(int position) {

        }
    };

    /**
     * Maps the two AccountKit buttons to phone and email logins. Clicks on any other view are
     * ignored.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            switch (button.getId()) {
                case R.id.button_facebook_phone:
                    startAccountKitLogin(LoginType.PHONE);
                    break;
                case R.id.button_facebook_email:
                    startAccountKitLogin(LoginType.EMAIL);
                    break;
            }
        }
    };
}
