package com.elterio.me.hottel.activity;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.WeakHandler;
import com.elterio.me.hottel.adapter.HotelListAdapter2;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.model.HotelResponse;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.widget.ObservableListView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements com.elterio.me.hottel.MessageHandler, com.elterio.me.hottel.callback.GroupLocateItemListener, com.elterio.me.hottel.callback.DataErrorListener, com.elterio.me.hottel.callback.MapButtonListener, com.elterio.me.hottel.widget.ScrollCallbacks {
    private static final LogHub logger = LogHub.INSTANCE;

    private CoordinatorLayout coordinatorLayout;
    private ObservableListView listView;
    private View contentView, headerView;
    private TextView titleText;
    private TabLayout tabLayout;

    private View bottomSheet;
    private View bannerLayout, hotdealLayout, footerLayout;

    private boolean isMapVisible;

    private WeakHandler handler;

    private SessionCallback sessionCallback;
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;
    private AccessToken accessToken;

    private MainTab currentTab2;
    private String searchKeyword;
    private HotelResponse hotelData;

    private com.elterio.me.hottel.widget.LoadingDialog customWidget;

    private ArrayList<Hotel2> hotelList = new ArrayList<>();
    private HotelListAdapter2 listAdapter = null;
    private int displayType = 2;

    private boolean isPaused;
    private long lastBackPressTime;
    private int popupState;

    /**
     * Every failure path of a KakaoStory request falls back to requestLogin. Subclasses supply
     * only the success handling.
     */
    private abstract class KakaoStoryCallback<T> extends StoryResponseCallback< T > {
        @Override
        public void onFailure(ErrorResult errorResult) {
            requestLogin();
        }

        @Override
        public void onNotKakaoStoryUser() {
            requestLogin();
        }

        @Override
        public void onNotSignedUp() {
            requestLogin();
        }

        @Override
        public void onSessionClosed(final ErrorResult errorResult) {
            requestLogin();
        }
    }

    private class SessionCallback implements ISessionCallback {
        @Override
        public void onSessionOpened() {
            logger.addLogEntry(MainActivity.this.getClass(), "kakao onSessionOpened");

            // The callback is removed once the session opens, so it cannot fire again for this
            // activity.
            if(sessionCallback != null) {
                Session.getCurrentSession().removeCallback(sessionCallback);
            }
            handler.sendEmptyMessage(4001); // SERVER_LOGIN_SUCCESS
        }

        @Override
        public void onSessionOpenFailed(final  KakaoException e) {
            if(e != null) {
                Logger.e(e);
            }
            Session.getCurrentSession().removeCallback(sessionCallback);
            handler.sendEmptyMessage(4002); // SERVER_LOGIN_FAIL
        }
    }

    private void setupFacebook() {
        callbackManager = CallbackManager.Factory.create();
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // A null token, as after logout, is ignored, so the saved "access_token" keeps its
                // last value.
                if(currentAccessToken != null) {
                    accessToken = currentAccessToken;

                    com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("access_token", currentAccessToken.getToken());
                }
            }
        };

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            }
        };

        accessToken = AccessToken.getCurrentAccessToken();
        // With no current token, tracking starts and an interactive login begins. With an existing
        // token, its value is saved and success is signalled at once.
        if(accessToken == null) {
            accessTokenTracker.startTracking();
            profileTracker.startTracking();

            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    accessToken = loginResult.getAccessToken();

                    com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("access_token", accessToken.getToken());
                    // Success and failure go through the handler as 4001 and 4002, so
                    // handleMessage runs the next step.
                    handler.sendEmptyMessage(4001);
                }

                @Override
                public void onCancel() {
                    handler.sendEmptyMessage(4002);
                }

                @Override
                public void onError(FacebookException error) {
                    handler.sendEmptyMessage(4002);
                    logger.addLogEntry(MainActivity.this.getClass(), "facebook login error: " + error);
                }
            });


            LoginManager.getInstance().logInWithPublishPermissions(MainActivity.this, null);
        } else {
            com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("access_token", accessToken.getToken());
            handler.sendEmptyMessage(4001);
        }
    }

    private void refreshProfileIfStale() {
        String lastUpdated = com.elterio.me.hottel.HottelUtil.getPreference().getStringPreferences("user_profile_update", null);
        // First run: there is no stamp yet, so save one and fetch at once.
        if (lastUpdated == null) {
            Date today = Calendar.getInstance().getTime();
            com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("user_profile_update", com.elterio.me.hottel.HottelUtil.getReservationFormat(today));

            fetchFacebookProfile();
            return;
        }

        // Zeroing the time fields makes the day count run from midnight, so only calendar days
        // count and not the hour of the stored stamp.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Date recentDate = com.elterio.me.hottel.HottelUtil.getReservationDate(lastUpdated);
        int diffDate = com.elterio.me.hottel.HottelUtil.daysBetween(recentDate, cal.getTime());
        // The profile is refreshed at most once every 7 days. A stamp 3 days old skips the Graph
        // call and goes straight to the server login.
        if (diffDate < 7) {
            logger.addLogEntry(getClass(), "checkFacebookProfile No need to update " + diffDate);

            requestLogin();
            return;
        }

        logger.addLogEntry(getClass(), "checkFacebookProfile Need to update " + diffDate);
        Date today = cal.getTime();
        // The new stamp is saved before the fetch, so a failed or partial fetch still waits 7 days
        // for the next try.
        com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("user_profile_update", com.elterio.me.hottel.HottelUtil.getReservationFormat(today));

        fetchFacebookProfile();
    }

    private void fetchFacebookProfile() {
        Bundle params = new Bundle();
        params.putString("fields", "id,name,email,cover,picture.type(normal)");

        GraphRequest request = new GraphRequest(
                accessToken,
                "me",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if(response != null) {
                            try {
                                JSONObject object = response.getJSONObject();

                                // Each field is stored only if present. A missing field keeps
                                // whatever value an earlier fetch saved.
                                if (object != null) {
                                    if (object.has("id")) {
                                        String userId = object.getString("id");

                                        // The Facebook id is saved with a "fb." prefix as the user
                                        // id.
                                        com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("user_id", "fb." + userId);
                                    }

                                    if (object.has("name")) {
                                        String name = object.getString("name");

                                        com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("user_name", name);
                                    }

                                    if (object.has("email")) {
                                        String email = object.getString("email");

                                        com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("user_email", email);
                                    }

                                    if (object.has("picture")) {
                                        String profilePicUrl = object.getJSONObject("picture").getJSONObject("data").getString("url");

                                        com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("user_image", profilePicUrl);
                                    }

                                    if (object.has("cover")) {
                                        String coverPicUrl = object.getJSONObject("cover").getString("source");

                                        com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("user_thumbnail", coverPicUrl);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // requestLogin runs whether parsing succeeds or throws, so the
                                // login flow always goes on. Fields stored before an exception
                                // stay stored.
                                requestLogin();
                            }
                        } else {
                            requestLogin();
                        }
                    }
                }
        );

        request.executeAsync();
    }

    @Override
    public void MapBtnListener(int position) {
        if(position == 0) {
            Intent intent = new Intent(MainActivity.this, MapSearchActivity.class);
            intent.putExtra("search_checkin_date", com.elterio.me.hottel.HottelUtil.getReservationFormat(checkInDate));
            intent.putExtra("search_checkout_date", com.elterio.me.hottel.HottelUtil.getReservationFormat(checkOutDate));
            intent.putExtra("search_stay", stayNights);
            // hotelData and its hotel must already be loaded, since the coin amount is read
            // without a null check. The same holds for position 1.
            intent.putExtra("payment_coin_amount", hotelData.getHotel().getCoinAmount());
            startActivity(intent);
        } else if(position == 1) {
            boolean isLocationAvailable = isLocationEnabled();

            Intent intent = new Intent(MainActivity.this, NearbyActivity.class);
            intent.putExtra("location", isLocationAvailable);
            intent.putExtra("search_checkin_date", com.elterio.me.hottel.HottelUtil.getReservationFormat(checkInDate));
            intent.putExtra("search_checkout_date", com.elterio.me.hottel.HottelUtil.getReservationFormat(checkOutDate));
            intent.putExtra("search_stay", stayNights);
            intent.putExtra("payment_coin_amount", hotelData.getHotel().getCoinAmount());
            startActivity(intent);
        }
    }

    @Override
    public void dataErrorListener(int error) {
        // Only error code 1 is handled: select the first tab, or build the tabs if there are none,
        // then reload. Other codes are ignored.
        if(error == 1) {
            logger.addLogEntry(getClass(), "dataErrorListener " + error);

            if (tabLayout != null) {
                tabLayout.getTabAt(0).select();
            } else {
                setupTabs();
            }

            reloadData(true);
        }
    }

    @Override
    public void dateChangeListener() {
        super.dateChangeListener();
        // Create the preference store if there is none, before the dates are rebuilt.
        if(com.elterio.me.hottel.HottelUtil.getPreference() == null) {
            com.elterio.me.hottel.HottelUtil.createPreference(MainActivity.this);
        }

        checkInDate = com.elterio.me.hottel.HottelUtil.getToday().getTime();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(checkInDate);
        // Checkout is stayNights days after today, with month ends carried over by Calendar.add.
        calendar.add(Calendar.DATE, stayNights);

        checkOutDate = calendar.getTime();
        reloadData(false);
    }

    @Override
    public void groupLocateItemListener(int position, String id, String title, String labelPosition) {
        // A null or empty title does not start a search.
        if((title != null) && (!title.isEmpty())) {
            searchHotels(position, id, title, labelPosition);
        }
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1001: { // WHAT_MOVE_MAIN
                logger.addLogEntry(getClass(), "WHAT_MOVE_MAIN progress show");
                // Login type picks the flow: 1 starts Facebook, 2 starts a Kakao session, 3 and 4
                // go straight to success, and any other value clears the login state and returns
                // to the login screen.
                int loginType = com.elterio.me.hottel.HottelUtil.getPreference().getIntPreferences("login_type");
                if (loginType == 1) {
                    setupFacebook();
                    break;
                }
                if (loginType == 2) {
                    initKakaoSession();
                    break;
                }
                if (loginType != 3 && loginType != 4) {
                    clearLoginState();
                    logger.addLogEntry(getClass(), "WHAT_MOVE_MAIN error progress hide ");
                    hideProgress();
                    goToLogin();
                    break;
                }
                handler.sendEmptyMessage(4001);
                break;
            }
            case 1002: // WHAT_MOVE_LOGIN
                logger.addLogEntry(getClass(), "WHAT_MOVE_LOGIN progress hide ");
                hideProgress();
                goToLogin();
                break;
            case 4001: { // SERVER_LOGIN_SUCCESS
                // The Kakao callback is removed again here, since success can arrive from paths
                // other than SessionCallback.
                if (sessionCallback != null) {
                    Session.getCurrentSession().removeCallback(sessionCallback);
                }
                logger.addLogEntry(getClass(), "SERVER_LOGIN_SUCCESS");
                int loginType = com.elterio.me.hottel.HottelUtil.getPreference().getIntPreferences("login_type");
                if (loginType == 1) {
                    refreshProfileIfStale();
                    break;
                }
                if (loginType == 2) {
                    requestKakaoProfile();
                    break;
                }
                // Types outside 1 to 4 stop here without calling requestLogin.
                if (loginType != 3 && loginType != 4) {
                    break;
                }
                requestLogin();
                break;
            }
            case 4002: // SERVER_LOGIN_FAIL
                clearLoginState();
                logger.addLogEntry(getClass(), "SERVER_LOGIN_FAIL progress hide ");
                hideProgress();
                goToLogin();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(customWidget == null) {
            customWidget = new com.elterio.me.hottel.widget.LoadingDialog(MainActivity.this);
        }

        logger.addLogEntry(getClass(), "onActivityResult");

        if(requestCode == 8001){
            requestUserInfo();
        }

        // for facebook login callback
        if(callbackManager != null) {
            // Every result is forwarded to the Facebook callback manager, whatever the request
            // code, and before the request-code chain below runs.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // The chat head is shown on return from the overlay settings screen, whatever the result
        // code.
        if(requestCode == 9998){
            com.elterio.me.hottel.HottelUtil.showChatHead(this, getString(com.elterio.me.hottel.R.string.ga_home));
        } else if(requestCode == 3001) {
            if(resultCode == Activity.RESULT_OK) {
                // On OK, open the overlay permission screen for this package. Its result comes
                // back as 9998.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), 9998);
            }
        } else if(requestCode == 2001) {
            if(resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        } else if(requestCode == 2002) {
            if(resultCode == Activity.RESULT_OK) {
                isPaused = true;
            }
        } else if(requestCode == 2003) {
            if(resultCode == Activity.RESULT_OK) {
                // The purchase key is copied to the checkout key before the broadcast is sent and
                // before the sheet is hidden.
                String purchaseKey = com.elterio.me.hottel.HottelUtil.getPreference().getStringPreferences("preference_seos_key_purchase_key", "");

                com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("preference_seos_key_checkout_purchase_key", purchaseKey);
                sendBroadcast(new Intent(com.elterio.me.hottel.HottelUtil.ACTION_SEOS_STATUS_CHECKOUT_RECEIVE));

                hideBottomSheet(true);

                Toast.makeText(MainActivity.this, com.elterio.me.hottel.R.string.toast_checkout_success, Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode == 2004) {
            // requestPermissions exists only from API 23. It is called here whatever the result
            // code.
            if(Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 9999);
            }
        } else if(requestCode == 2005) {
            if(resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } else if(requestCode == 2006) {
            // Create the preference store if there is none, before the dates are rebuilt.
            if(com.elterio.me.hottel.HottelUtil.getPreference() == null) {
                com.elterio.me.hottel.HottelUtil.createPreference(MainActivity.this);
            }

            checkInDate = com.elterio.me.hottel.HottelUtil.getToday().getTime();

            // Checkout is today plus stayNights days. For example, today the 10th with 2 nights
            // gives the 12th. Calendar.add carries over month ends.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(checkInDate);
            calendar.add(Calendar.DATE, stayNights);

            checkOutDate = calendar.getTime();
            reloadData(false);
        } else if (requestCode == 3003) {
            if(resultCode == Activity.RESULT_OK) {
                long checkinDate = data.getLongExtra("user_checkin_date", 0);
                long checkoutDate = data.getLongExtra("user_checkout_date", 0);
                int stay = data.getIntExtra("user_stay", 1);

                // Both extras default to 0 when absent, so the dates are applied only when the
                // result carries both a check-in and a check-out time of at least 1 ms.
                if (!(checkinDate < 1 || checkoutDate < 1)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(checkinDate);

                    checkInDate = calendar.getTime();

                    calendar.setTimeInMillis(checkoutDate);
                    checkOutDate = calendar.getTime();
                    stayNights = stay;

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(checkInDate);

                    String infoDate = HottelUtil.getDateCheckinDetailFormat(checkInDate);
                    // Checkout is rebuilt as check-in plus one day, whatever checkout the result
                    // returned. Calendar is lenient by default, so a day past month end rolls
                    // over: 31 Jan + 1 gives 1 Feb.
                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
                    checkOutDate = cal.getTime();

                    infoDate += " - " + com.elterio.me.hottel.HottelUtil.getDateCheckinDetailFormat(checkOutDate);
                    // The title always shows a one-night stay, so stayNights is forced to 1 to
                    // match, replacing the value taken from "user_stay".
                    stayNights = 1;
                    infoDate += " / " + String.format(getString(com.elterio.me.hottel.R.string.calendar_info_stay_text), stayNights);

                    titleText.setText(infoDate);

                    reloadData(false);

                    com.elterio.me.hottel.HottelUtil.daysBetween(com.elterio.me.hottel.HottelUtil.getToday().getTime(), checkInDate);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back unwinds the layers in a fixed order: map search, then event popup, then an expanded
        // bottom sheet, then a non-hotel tab, and only then the exit check.
        if(isMapVisible) {
            setSearchView(false);
        } else if(popupState != 0) {
            hideEventPopup();
        } else {
            final BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheet);

            if((sheetBehavior == null) || (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)) {
                if(currentTab2 != MainTab.HOTEL) {
                    if(tabLayout != null) {
                        tabLayout.getTabAt(0).select();
                    } else {
                        setupTabs();
                    }
                } else {
                    // Double press to exit: the first press records the time and shows a toast,
                    // and a second press within 2000 ms finishes. With a press at t=10000, a press
                    // at 11500 exits and one at 12500 shows the toast again.
                    final boolean backPressedTime = (System.currentTimeMillis() > lastBackPressTime + 2000);

                    if (backPressedTime) {
                        lastBackPressTime = System.currentTimeMillis();

                        Toast.makeText(MainActivity.this, com.elterio.me.hottel.R.string.finish_noti, Toast.LENGTH_SHORT).show();
                    } else {
                        super.onBackPressed();
                    }
                }
            } else {
                // The collapse is posted to the sheet's view queue, so the state change runs after
                // the current back event is handled.
                bottomSheet.post(new Runnable() {
                    @Override
                    public void run() {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                });
            }
        }
    }

    private enum MainTab {
        HOTEL, CATEGORY, MENU;
    }
}
