package com.elterio.me.hottel.activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.MessageHandler;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.callback.DataErrorListener;
import com.elterio.me.hottel.callback.GroupLocateItemListener;
import com.elterio.me.hottel.callback.MapButtonListener;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.HomeData2;
import com.elterio.me.hottel.server.LocationRequest2;
import com.elterio.me.hottel.server.HotelSearchIndex;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.ContentItem;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.widget.ScrollCallbacks;
import com.vellatra.recointelligence.RECOIntelligence;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.elterio.textviewcustom.EditTextCustom;

/**
 * Main screen. It implements the message, data-error, locate, map-button and scroll callbacks
 * itself, so those events are all handled through this one activity's state.
 */
public class MainActivity extends BaseActivity implements MessageHandler, DataErrorListener, GroupLocateItemListener, MapButtonListener, ScrollCallbacks {
    private static final LogHub logger = LogHub.INSTANCE;

    private View searchBackground;

    private View errorView;
    private CoordinatorLayout coordinatorLayout;

    private boolean isRefreshing;
    private com.elterio.me.hottel.data.HotelManager hotelData;

    private int requestCode;

    private boolean isMapVisible;

    private ArrayList<Hotel2> hotelList = new ArrayList<>();
    private ArrayList<Hotel2> categoryItems2 = new ArrayList<>();

    private EditTextCustom searchEditText;

    private View progressView;

    private boolean waitingForData;

    private View.OnClickListener clickListener;

    private String inviteUserId;

    private int popupState;

    private boolean bleRequired;

    private enum MainTab {
        HOTEL, CATEGORY, MENU
    }

    private MainTab currentTab2;

    private boolean emptyStateShown;
    private boolean inviteFriend;

    private RECOIntelligence recoIntelligence;

    private HotelSearchIndex listAdapter;

    private View bottomSheet;
    private View expandedHeader;
    private boolean headerExpanded;

    private String deepLinkHotelId;
    private String deepLinkCheckin;
    private String deepLinkWebUrl;

    Runnable deepLinkWebRunnable;

    private void bindRocketDeal(View decorView) {

        // errorView is reused here to hold the rocket-deal block. Every branch below sets its
        // visibility, so a block shown by an earlier bind is hidden again when no deal resolves.
        errorView = decorView.findViewById(R.id.layout_rocketdeal);

        ArrayList<String> rocketList = hotelData.getHotel().getRocketList();
        if (rocketList != null && rocketList.size() > 0) {
            ArrayList<Hotel2> rockets = new ArrayList<>();

            // Ids that findHotelSimple cannot resolve are skipped. Only the first hotel that
            // resolves is shown, so list order decides which deal appears.
            for (String hotelId : rocketList) {
                Hotel2 item = hotelData.getHotel().findHotelSimple(hotelId);
                if (item != null)
                    rockets.add(item);
            }

            if (!rockets.isEmpty()) {
                errorView.setVisibility(View.VISIBLE);

                Hotel2 hotelItem = rockets.get(0);
                TextView nameText = (TextView) decorView.findViewById(R.id.textview_name_rocket);
                TextView addressText = (TextView) decorView.findViewById(R.id.textview_address_rocket);
                TextView discountText = (TextView) decorView.findViewById(R.id.textview_discount_ratio_rocket);
                TextView priceText = (TextView) decorView.findViewById(R.id.textview_price_rocket);
                ImageView imageView = (ImageView) decorView.findViewById(R.id.imageview_rocket);

                View tagLayout = decorView.findViewById(R.id.layout_rocketdeal_tag);

                View moreBtn = decorView.findViewById(R.id.layout_rocket_card);
                moreBtn.setTag(hotelItem);
                moreBtn.setOnClickListener(clickListener);

                View detailBtn = decorView.findViewById(R.id.layer_btn_rocket_detail);
                detailBtn.setOnClickListener(clickListener);

                nameText.setText(hotelItem.getName());
                addressText.setText(hotelItem.getDisplayAddress());
                long discount = hotelItem.getDiscountRatio();
                // A negative discount ratio is shown as 0. For example, -5 displays as 0 and 15
                // displays as 15.
                discountText.setText(getString(R.string.hotel_discount_ratio, hotelItem.getDiscountRatio() < 0 ? 0 : discount));
                priceText.setText(getString(R.string.hotel_price_unit, hotelItem.getPrice()));

                Glide.with(getApplicationContext()).load("http://img.lodging.example/uploads/" + hotelItem.getHorizonImage())
                        .placeholder(R.drawable.img_loading_photo_card)
                        .crossFade()
                        .centerCrop()
                        .into(imageView);

                if (hotelItem.isRocketCheckin()) {
                    tagLayout.setVisibility(View.VISIBLE);
                    TextView rocketTagText = (TextView) decorView.findViewById(R.id.textview_rocketdeal_tag);
                    SpannableString tagText = new SpannableString(getString(R.string.seos_service_title) + " ");
                    // The two separate style spans over the whole text combine, so the tag renders
                    // as bold italic.
                    tagText.setSpan(new StyleSpan(Typeface.BOLD), 0, tagText.length(), 0);
                    tagText.setSpan(new StyleSpan(Typeface.ITALIC), 0, tagText.length(), 0);
                    rocketTagText.setText(tagText);
                } else {
                    tagLayout.setVisibility(View.GONE);
                }

            } else {
                errorView.setVisibility(View.GONE);
            }
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    private void loadData(boolean textUpdate) {

        logger.addLogEntry(getClass(), "loadData " + textUpdate);
        // Both lists are cleared before anything else, so repeated loads never append duplicates.
        // When no HotelManager instance exists, they stay empty.
        hotelList.clear();
        categoryItems2.clear();

        hotelData = com.elterio.me.hottel.data.HotelManager.getInstance();
        // With no instance, an ErrorFragment is added, and waitingForData stays true until a later
        // load finds data.
        if (hotelData == null) {
            FragmentManager fm = getSupportFragmentManager();
            ErrorFragment fragment = new ErrorFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.layout_wait, fragment);
            ft.commit();
            waitingForData = true;

        } else {
            waitingForData = false;
            FragmentManager fm = getSupportFragmentManager();
            // The lookup uses the class-name tag given when the countdown is added below. Both
            // places must use the same tag, or the old countdown is never removed.
            CountdownFragment frag = (CountdownFragment) fm.findFragmentByTag(CountdownFragment.class.getName());
            if (frag != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(frag);
                ft.commit();
            }

            HomeData2 data = hotelData.getHotel();

            if (data.hasHotelList()) {
                emptyStateShown = false;
                // Only content entries that are hotels and that findHotelSimple resolves are kept,
                // in the order the content list gives them.
                for (ContentItem item : data.getToday().getContentList()) {
                    if (item.isHotel()) {
                        Hotel2 hotelItem = data.findHotelSimple(item.getId());
                        if (hotelItem != null)
                            hotelList.add(hotelItem);
                    }
                }

                if (hotelData.getHotel().showPopup()) {
                    // popupState is set before showEventPopup runs, so the popup code sees state
                    // 2.
                    popupState = 2;
                    showEventPopup();
                }

            } else {
                // An empty hotel list shows a countdown instead of a list and marks the screen as
                // waiting for data.
                emptyStateShown = true;

                FragmentManager fm1 = getSupportFragmentManager();
                CountdownFragment frag1 = new CountdownFragment();
                FragmentTransaction ft1 = fm1.beginTransaction();
                ft1.add(R.id.layout_wait, frag1, CountdownFragment.class.getName());
                ft1.commit();
                waitingForData = true;
            }

            // A text update rebuilds the dates, list and search. Otherwise the hotel list is
            // redrawn only when the HOTEL tab is current.
            if (textUpdate) {
                reloadContent();
            } else {
                if (currentTab2 == MainTab.HOTEL)
                    setupHotelList();
            }
        }
    }

    private void reloadContent() {
        updateStayDateText();
        setupListView(true);
        setupSearch();
    }

    private void bindMapButtons(View decorView) {
        View btn = decorView.findViewById(R.id.btn_choose_search_map);
        btn.setOnClickListener(clickListener);

        btn = decorView.findViewById(R.id.btn_choose_nearby_map);
        btn.setOnClickListener(clickListener);
    }

    private void setSearchView(boolean visible) {
        logger.addLogEntry(getClass(), "setSearchView " + visible);
        View searchView = findViewById(R.id.layout_search);
        if (visible) {

            // Keywords are fetched again when there is no adapter, or when its keyword is null or
            // empty. The checks run in this order so getKeyword is never called on a null adapter.
            // When keywords already exist, the cached ones are reused and no progress dialog
            // appears.
            if (listAdapter == null) {
                logger.addLogEntry(getClass(), "setSearchView1 progress show " + visible);
                showWaitingDialog();
                requestSearchKeyword(true);
            } else if (listAdapter.getKeyword() == null) {
                logger.addLogEntry(getClass(), "setSearchView2 progress show " + visible);
                showWaitingDialog();
                requestSearchKeyword(true);
            } else if (listAdapter.getKeyword().isEmpty()) {
                logger.addLogEntry(getClass(), "setSearchView3 progress show " + visible);
                showWaitingDialog();
                requestSearchKeyword(true);
            }

            searchEditText.setHint(R.string.hero_search_initial);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which the close
            // branch does with the field's window token. The flag value 1 is
            // InputMethodManager.HIDE_IMPLICIT_ONLY.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
            isMapVisible = true;

            searchView.setVisibility(View.VISIBLE);
            searchBackground.setBackgroundColor(getResources().getColor(R.color.guide_background));
            searchBackground.setVisibility(View.VISIBLE);

            expandedHeader.setAlpha(1.0f);
            expandedHeader.setVisibility(View.VISIBLE);

            // When bleRequired is set, the bottom sheet is hidden while search is open and
            // restored when search closes.
            if (bleRequired)
                bottomSheet.setVisibility(View.GONE);
        } else {
            // Closing search clears focus and text and puts back the idle hint, so the next open
            // starts empty.
            searchEditText.clearFocus();
            searchEditText.setText("");
            searchEditText.setHint(R.string.hero_search);
            isMapVisible = false;

            searchView.setVisibility(View.GONE);
            searchBackground.setVisibility(View.GONE);
            expandedHeader.setVisibility(View.GONE);
            if (bleRequired)
                bottomSheet.setVisibility(View.VISIBLE);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        }
    }

    /**
     * Both outcomes unregister the callback so it fires only once per login attempt. The outcome
     * reaches the handler as message 4001 on success or 4002 on failure.
     */
    private class SessionCallback implements ISessionCallback {

        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            if (exception != null) {
                Logger.e(exception);
            }
            Session.getCurrentSession().removeCallback(sessionCallback);
            handler.sendEmptyMessage(4002);
        }

        @Override
        public void onSessionOpened() {
            logger.addLogEntry(MainActivity.this.getClass(), "kakao onSessionOpened");

            if (sessionCallback != null) {
                Session.getCurrentSession().removeCallback(sessionCallback);
            }

            handler.sendEmptyMessage(4001);
        }
    }

    private void registerInstallation() {
        // push를 받을 디바이스를 등록
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        logger.addLogEntry(getClass(), "installation  " + installation.getString("deviceToken"));

        String device_token = installation.getString("deviceToken");
        String login = HottelUtil.getPreference().getStringPreferences("user_key", "");
        installation.put("user_key", login);

        // Channel names are built by string concatenation. An empty user_key gives "private_", and
        // a null device token gives "private_null".
        ArrayList channels = new ArrayList<>();
        channels.add("global");
        channels.add("private_" + login);
        channels.add("private_" + device_token);

        installation.put("channels", channels);
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    // requestCode counts consecutive failures. Retries run while it stays below 4,
                    // so there are at most 3 retries, each 300 ms apart, after the first attempt.
                    // Both outcomes reset the counter to 0 and go on to saveParseCustomer, so the
                    // customer record is written even when registration keeps failing.
                    requestCode++;
                    if (requestCode < 4) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                registerInstallation(); // 등록하지 못하면, 다시 한번 등록을 시도한다. 3번까지 재시도한다.
                            }
                        }, 300);
                    } else {
                        requestCode = 0;
                        saveParseCustomer();
                    }
                } else {
                    requestCode = 0;
                    saveParseCustomer();
                }
            }
        });
    }

    private void bindPicksTitle(View decorView) {
        String name = HottelUtil.getPreference().getStringPreferences("user_name", "");
        // The name is skipped when it is empty or the literal "undefined", and the layout's
        // default title stays.
        if (!name.isEmpty() && !name.equals("undefined")) {
            TextView subtitleText = (TextView) decorView.findViewById(R.id.textview_hottel_picks_name);
            subtitleText.setText(String.format(getString(R.string.hottel_picks_title), name));
        }
    }

    private void requestHotelList(final boolean first) {
        logger.addLogEntry(getClass(), "requestHotelVolley progress first " + first);
        showWaitingDialog();

        String userKey = HottelUtil.getPreference().getStringPreferences("user_key", "");

        // category is always null here, so both request forms are sent without a category.
        String category = null;

        LocationRequest2 locationInfo;

        // The first request carries no date. Later requests send the check-in date, which defaults
        // to today when none has been chosen yet.
        if (first) {
            locationInfo = new LocationRequest2(userKey, category);
        } else {
            if (checkInDate == null) {
                // The preference store is created if absent before HottelUtil.getToday is called.
                if (HottelUtil.getPreference() == null) {
                    HottelUtil.createPreference(MainActivity.this);
                }
                checkInDate = HottelUtil.getToday().getTime();

                Calendar output = Calendar.getInstance();
                output.setTime(checkInDate);
                // Calendar is lenient by default, so adding one to DATE rolls into the next month.
                // For example, Jan 31 becomes Feb 1 for check-out.
                output.set(Calendar.DATE, output.get(Calendar.DATE) + 1);
                checkOutDate = output.getTime();
            }

            locationInfo = new LocationRequest2(userKey, category, HottelUtil.getReservationFormat(checkInDate));
        }

        GsonRequest<HomeData2> request = new GsonRequest<>(Request.Method.POST, HottelServerApi.getUrlHottelList(), HomeData2.class, null, null, HottelServerApi.getGson().toJson(locationInfo), new Response.Listener<HomeData2>() {
            @Override
            public void onResponse(HomeData2 response) {
                hideWaitingDialog();
                logger.addLogEntry(getClass(), "requestHotelVolley SUCCESS");
                // A new HotelManager instance replaces the previous one on every successful
                // response.
                hotelData = com.elterio.me.hottel.data.HotelManager.createInstance(MainActivity.this, response);

                HottelUtil.saveTimeSyncGap(response.getTimeSync());

                // On the first load, dates are set only after the response arrives. Invite info is
                // requested afterwards, and only when an inviteUserId is pending.
                if (first) {
                    if (HottelUtil.getPreference() == null) {
                        HottelUtil.createPreference(MainActivity.this);
                    }
                    checkInDate = HottelUtil.getToday().getTime();

                    Calendar output = Calendar.getInstance();
                    output.setTime(checkInDate);
                    output.set(Calendar.DATE, output.get(Calendar.DATE) + 1);
                    checkOutDate = output.getTime();

                    if (inviteUserId != null) {
                        requestInviteInfo();
                    }
                } else {
                    updateStayDateText();
                }
                // Keywords and user info are requested on every successful response, whether first
                // or not.
                requestPlaceKeywords();
                requestUserInfo(first, true);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logger.addLogEntry(MainActivity.this.getClass(), "requestHotelVolley progress hide " + first);
                hideWaitingDialog();
                logger.addLogEntry(MainActivity.this.getClass(), "hotelRequest VolleyError " + error.toString());
                Toast.makeText(MainActivity.this, getString(R.string.error_network) + System.getProperty("line.separator") + error.toString(), Toast.LENGTH_SHORT).show();
            }
        });

        // The timeout is 2500 ms with 2 retries and a backoff multiplier of 1.0, so each retry
        // keeps the same 2500 ms timeout. That gives at most 3 attempts, about 7.5 s in total.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1.0f));
        // The request is queued under the hotel-list tag so requests can be cancelled by that tag.
        GlobalApplication.getInstance().addToRequestQueue(request, HottelServerApi.getTagHottelList());
    }

    private void saveParseCustomer() {
        if (HottelUtil.getPreference() == null) {
            HottelUtil.createPreference(this);
        }
        final String user_key = HottelUtil.getPreference().getStringPreferences("user_key", "");

        // One Customer row is kept per user_key. With no match a new row is created, and otherwise
        // the first match is updated.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Customer");
        query.whereEqualTo("user_key", user_key);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    if (list != null && list.size() < 1) {
                        // login_type values 1 to 4 map to a method name. Any other value leaves
                        // method as "" here and as null in the update branch.
                        String method = "";
                        int loginType = HottelUtil.getPreference().getIntPreferences("login_type");
                        if( loginType == 1 ) {
                            method = "facebook";
                        }else if( loginType == 2 ) {
                            method = "kakao";
                        }else if( loginType == 3 ) {
                            method = "accountkit_phone";
                        }else if( loginType == 4 ) {
                            method = "accountkit_email";
                        }
                        String user_id = HottelUtil.getPreference().getStringPreferences("user_id", "");
                        String user_name = HottelUtil.getPreference().getStringPreferences("user_name", "");
                        String user_image = HottelUtil.getPreference().getStringPreferences("user_image", "");
                        String user_thumb = HottelUtil.getPreference().getStringPreferences("user_thumbnail", "");
                        String user_email = HottelUtil.getPreference().getStringPreferences("user_email", "");
                        String user_phone = HottelUtil.getPreference().getStringPreferences("user_phone", "");
                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                        ParseObject customer = new ParseObject("Customer");

                        customer.put("user_id", user_id);
                        customer.put("user_key", user_key);
                        customer.put("username", user_name);
                        customer.put("useremail", user_email);
                        customer.put("userphone", user_phone);
                        customer.put("method", method);

                        // Only types 1 and 2 set a thumbnail. Type 1 uses user_image and type 2
                        // uses user_thumbnail. Other types leave thumb untouched, so an update
                        // keeps the stored value.
                        if( loginType == 1 ) {
                            customer.put("thumb", user_image);
                        }else if( loginType == 2 ) {
                            customer.put("thumb", user_thumb);
                        }

                        // device_token is written only when the installation has one, so an update
                        // never replaces a stored token with null.
                        if( installation.getString("deviceToken") != null)
                            customer.put("device_token", installation.getString("deviceToken"));
                        customer.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    logger.addLogEntry(MainActivity.this.getClass(), "saveParseCustomer first");
                                } else {
                                    logger.addLogEntry(MainActivity.this.getClass(), "sendParseMessage Error: " + e.getMessage());
                                }
                            }
                        });
                    } else {
                        String method = null;
                        int loginType = HottelUtil.getPreference().getIntPreferences("login_type");
                        if( loginType == 1 ) {
                            method = "facebook";
                        }else if( loginType == 2 ) {
                            method = "kakao";
                        }else if( loginType == 3 ) {
                            method = "accountkit_phone";
                        }else if( loginType == 4 ) {
                            method = "accountkit_email";
                        }
                        String user_id = HottelUtil.getPreference().getStringPreferences("user_id", "");
                        String user_name = HottelUtil.getPreference().getStringPreferences("user_name", "");
                        String user_image = HottelUtil.getPreference().getStringPreferences("user_image", "");
                        String user_thumb = HottelUtil.getPreference().getStringPreferences("user_thumbnail", "");
                        String user_email = HottelUtil.getPreference().getStringPreferences("user_email", "");
                        String user_phone = HottelUtil.getPreference().getStringPreferences("user_phone", "");
                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                        ParseObject customer = list.get(0);

                        customer.put("user_id", user_id);
                        customer.put("user_key", user_key);
                        customer.put("username", user_name);
                        customer.put("useremail", user_email);
                        customer.put("userphone", user_phone);
                        customer.put("method", method);

                        if( loginType == 1 ) {
                            customer.put("thumb", user_image);
                        }else if( loginType == 2 ) {
                            customer.put("thumb", user_thumb);
                        }

                        if( installation.getString("deviceToken") != null)
                            customer.put("device_token", installation.getString("deviceToken"));
                        customer.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    logger.addLogEntry(MainActivity.this.getClass(), "saveParseCustomer again");
                                } else {
                                    logger.addLogEntry(MainActivity.this.getClass(), "sendParseMessage Error: " + e.getMessage());
                                }
                            }
                        });
                    }
                } else {
                    logger.addLogEntry(MainActivity.this.getClass(), "saveParseCustomer Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Every non-success outcome of a story call sends the user to login. Subclasses supply only
     * the success handling.
     */
    private abstract class KakaoStoryCallback<T> extends StoryResponseCallback<T> {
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

        @Override
        public void onFailure(ErrorResult errorResult) {
            requestLogin();
        }
    }
}
