/*
 * Shows the settings menu. Every menu row shares one click listener that opens an in-app web page,
 * starts a mail composer, flips the push-notification preference, or asks the user to confirm
 * logout. Logout takes two steps. A tap starts a confirmation dialog for a result. Then
 * onActivityResult, on an OK result with the logout request code, signs out of the SDK recorded in
 * the "login_type" preference, clears the stored user preferences and starts the login screen in a
 * fresh task. Screen visibility is reported to Google Analytics between onStart and onStop, and
 * onCreate and finish set the open and close transitions.
 */
package com.elterio.me.hottel.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;

public class SettingActivity extends AppCompatActivity {

    /**
     * Root layout of the screen; onResume cancels any animation still attached to it.
     */
    private RelativeLayout mainLayout;
    /**
     * Request codes that onActivityResult compares with the returning requestCode to tell which
     * started activity answered; the logout row passes logoutRequestCode to
     * startActivityForResult.
     */
    private final int loginRequestCode = 4097;
    private final int logoutRequestCode = 3001;

    /**
     * Holds the inverse of the "preference_push_ignore" preference: checked means push is not
     * ignored.
     */
    private RadioButton pushRadio;

    private Toolbar toolbar;

    /**
     * Every close path (toolbar back arrow, logout) goes through this override, so each one plays
     * the reverse of the slide-in set in onCreate; the transition is set right after super.finish
     * so it applies to this exit.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
    }

    /**
     * Only a logout request that comes back with RESULT_OK changes state; a dismissed dialog
     * returns another result code and leaves the session untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == loginRequestCode && resultCode == RESULT_OK) {

            if(HottelUtil.getPreference().getIntPreferences("login_type") == 1){

            }

        } else if(requestCode == logoutRequestCode && resultCode == RESULT_OK){

            // The stored login type picks the SDK sign-out: type 1 signs out through the Facebook
            // LoginManager, type 2 requests a Kakao logout, and any other value skips the SDK step
            // but still clears the local data below.
            if(HottelUtil.getPreference().getIntPreferences("login_type") == 1){
                LoginManager.getInstance().logOut();

            } else if (HottelUtil.getPreference().getIntPreferences("login_type") == 2){
                // The Kakao logout is asynchronous and its completion callback is empty, so the
                // local clearing below runs without waiting for it.
                UserManagement.requestLogout(new LogoutResponseCallback() {

                    @Override
                    public void onCompleteLogout() {

                    }
                });
            }

            // 프리퍼런스 데이타 삭제 및 유니크아이디 삭제
            HottelUtil.getPreference().setPreferences("login_type", 0);
            // Setting login_already to false is what makes SplashActivity route the next launch to
            // LoginActivity instead of MainActivity.
            HottelUtil.getPreference().setPreferences("login_already", false);
            HottelUtil.getPreference().setPreferences("user_id", null);
            HottelUtil.getPreference().setPreferences("user_name", null);
            HottelUtil.getPreference().setPreferences("user_thumbnail", null);
            HottelUtil.getPreference().setPreferences("user_image", null);
            HottelUtil.getPreference().setPreferences("user_email", null);
            HottelUtil.getPreference().setPreferences("user_key", null);
            HottelUtil.getPreference().setPreferences("user_profile_update", null);
            HottelUtil.getPreference().setPreferences("access_token", null);

            // Start the login screen in a fresh task
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK combined with CLEAR_TASK drops this screen and every screen under it, so
            // Back from the login screen cannot return to signed-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // Goes through the finish override, so the exit transition also plays here.
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the menu only on a fresh start; a restored instance (savedInstanceState not null)
     * closes itself at once instead of rebuilding.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            finish();
            return;
        }

        // Entry animation; the finish override plays the matching reverse pair.
        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);

        setContentView(R.layout.activity_setting);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the text comes from the "title" extra and is shown
        // in the custom toolbar_title view.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.toolbar_title)).setText(getIntent().getStringExtra("title"));

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
        // The toolbar's navigation arrow simply closes this screen through the finish override
        // rather than navigating to a parent activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // All rows share menuClickListener, which tells them apart by view id.
        findViewById(R.id.layout_about_hottel).setOnClickListener(menuClickListener);
        findViewById(R.id.layout_faq).setOnClickListener(menuClickListener);
        findViewById(R.id.layout_send_mail).setOnClickListener(menuClickListener);
        findViewById(R.id.layout_facebook).setOnClickListener(menuClickListener);
        findViewById(R.id.layout_instagram).setOnClickListener(menuClickListener);
        findViewById(R.id.layout_privacy).setOnClickListener(menuClickListener);
        findViewById(R.id.layout_terms).setOnClickListener(menuClickListener);
        findViewById(R.id.layout_partner).setOnClickListener(menuClickListener);
        findViewById(R.id.layout_logout).setOnClickListener(menuClickListener);
        findViewById(R.id.layout_withdraw).setOnClickListener(menuClickListener);
        findViewById(R.id.layout_push).setOnClickListener(menuClickListener);

        pushRadio = ((RadioButton)findViewById(R.id.radio_push));
        // Defaults to false when the key was never stored, so push shows as enabled on first use.
        boolean ignorePush = HottelUtil.getPreference().getBooleanPreferences("preference_push_ignore", false);
        pushRadio.setChecked(!ignorePush);

        mainLayout = (RelativeLayout) findViewById(R.id.setting_main);

        findViewById(R.id.layout_banner).setVisibility(View.GONE);
    }

    /**
     * Dispatches on the clicked view's id; ids without a case fall to default and do nothing.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch(v.getId()){
                // Reads the page address from the view's tag and opens it in WebViewActivity with
                // remove_close=1 appended; a view without a tag does nothing.
                case R.id.imageview:
                    String url = (String)v.getTag();
                    if(url != null) {
                        Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
                        intent.putExtra("title", getString(R.string.menu_event));
                        intent.putExtra("url", url + "?remove_close=1");
                        startActivity(intent);
                    }
                    break;

                // Logs a screen name to Google Analytics, then opens the about page in
                // WebViewActivity, passing the page title and address as the "title" and "url"
                // extras.
                case R.id.layout_about_hottel : {

                    AnalyticsTracker.GA_screenTracker(SettingActivity.this, getString(R.string.ga_menu_more_email));

                    Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
                    intent.putExtra("title", getString(R.string.about_hottel));
                    intent.putExtra("url", "http://lodging.example/about?remove_close=1");
                    startActivity(intent);
                    break;
                }
                // Logout is only confirmed here; the sign-out itself happens in onActivityResult
                // when the dialog returns RESULT_OK with logoutRequestCode.
                case R.id.layout_logout :
                    Intent intent = new Intent(SettingActivity.this, DialogRemoveOrder.class);
                    intent.putExtra("title", getResources().getString(R.string.sns_logout_title));
                    intent.putExtra("desc", getResources().getString(R.string.sns_logout_desc));
                    intent.putExtra("btn", getResources().getString(R.string.sns_logout_title));
                    startActivityForResult(intent, logoutRequestCode);
                    break;


                // The whole row carries the click and toggles both the stored flag and the radio,
                // keeping them inverse: a checked radio becomes unchecked with
                // preference_push_ignore set to true, and an unchecked one becomes checked with it
                // set to false.
                case R.id.layout_push : {
                    if(pushRadio != null){
                        if(pushRadio.isChecked()){
                            HottelUtil.getPreference().setPreferences("preference_push_ignore", true);
                            pushRadio.setChecked(false);
                        } else {
                            HottelUtil.getPreference().setPreferences("preference_push_ignore", false);
                            pushRadio.setChecked(true);
                        }
                    }
                    break;
                }
                case R.id.layout_privacy : {

                    // Each web-page row logs its own screen name to Google Analytics before
                    // opening WebViewActivity with a title and url extra.
                    AnalyticsTracker.GA_screenTracker(SettingActivity.this, getString(R.string.ga_menu_more_privacy));
                    Intent intent2 = new Intent(SettingActivity.this, WebViewActivity.class);
                    intent2.setClass(SettingActivity.this, WebViewActivity.class);
                    intent2.putExtra("title", getString(R.string.setting_privacy));
                    intent2.putExtra("url", "http://lodging.example/view3/privacy");
                    startActivity(intent2);
                    break;
                }
                case R.id.layout_terms: {

                    AnalyticsTracker.GA_screenTracker(SettingActivity.this, getString(R.string.ga_menu_more_terms));
                    Intent intent3 = new Intent(SettingActivity.this, WebViewActivity.class);
                    intent3.putExtra("title", getString(R.string.setting_terms));
                    intent3.putExtra("url", "http://lodging.example/view3/terms");
                    startActivity(intent3);
                    break;
                }
                case R.id.layout_partner: {

                    AnalyticsTracker.GA_screenTracker(SettingActivity.this, getString(R.string.ga_menu_more_partners));
                    Intent intent4 = new Intent(SettingActivity.this, WebViewActivity.class);
                    intent4.putExtra("title", getString(R.string.hottel_partner));
                    intent4.putExtra("url", "http://lodging.example/partners?mos=android");
                    startActivity(intent4);
                    break;
                }
                case R.id.layout_send_mail : {

                    AnalyticsTracker.GA_screenTracker(SettingActivity.this, getString(R.string.ga_menu_more_email));
                    // ACTION_SENDTO with a mailto URI is answered only by apps that handle mailto
                    // links; startActivity throws ActivityNotFoundException when none is
                    // installed, and the catch absorbs it.
                    Uri uri = Uri.parse("mailto:contact@lodging.example");
                    Intent intent5 = new Intent(Intent.ACTION_SENDTO, uri);
                    try {
                        startActivity(intent5);
                    } catch (ActivityNotFoundException e) {
                        // No mail app is installed, so the tap does nothing.
                    }
                    break;
                }
                case R.id.layout_facebook: {

                    // Social pages open inside the app's WebViewActivity rather than in an
                    // external app.
                    AnalyticsTracker.GA_screenTracker(SettingActivity.this, getString(R.string.ga_menu_more_facebook));
                    Intent intent6 = new Intent(SettingActivity.this, WebViewActivity.class);
                    intent6.putExtra("title", getString(R.string.setting_facebook_title));
                    intent6.putExtra("url", "http://www.facebook.com/lodgingapp");
                    startActivity(intent6);
                    break;
                }
                case R.id.layout_instagram: {

                    AnalyticsTracker.GA_screenTracker(SettingActivity.this, getString(R.string.ga_menu_more_insta));
                    Intent instagramIntent = new Intent(SettingActivity.this, WebViewActivity.class);
                    instagramIntent.putExtra("title", getString(R.string.setting_instagram_title));
                    instagramIntent.putExtra("url", "https://instagram.com/lodgingapp/");
                    startActivity(instagramIntent);

                    break;
                }

                case R.id.layout_faq: {

                    AnalyticsTracker.GA_screenTracker(SettingActivity.this, getString(R.string.ga_menu_more_faq));
                    Intent faqIntent = new Intent(SettingActivity.this, WebViewActivity.class);
                    faqIntent.putExtra("title", getString(R.string.faq));
                    faqIntent.putExtra("url", "http://lodging.example/qna?remove_close=1");
                    startActivity(faqIntent);

                    break;
                }
                default:
                    break;
            }
        }
    };


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Cancels any animation still attached to the root layout whenever the screen comes back
        // to the foreground.
        mainLayout.clearAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with reportActivityStop in onStop so Google Analytics measures the period this
        // screen is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {

        // Reported before super.onStop, mirroring onStart, where the report follows super.onStart.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
