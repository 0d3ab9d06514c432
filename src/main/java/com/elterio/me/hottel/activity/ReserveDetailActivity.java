/*
 * Shows one reservation in detail, reading every value from the launching Intent's extras and
 * choosing between two layouts by whether the check-in day is today or later. onCreate binds the
 * views, then populateData fills them and registers the shared click listener only on the controls
 * the chosen layout shows. An upcoming stay gets map, address copy, concierge and call actions
 * backed by HotelImageCache; a past stay gets delete, review and book-again actions. Dialogs
 * started for a result come back through onActivityResult, which turns them into a review display,
 * a server DELETE through Volley, or an overlay permission request.
 */
package com.elterio.me.hottel.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.data.HotelImageCache;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HotelDetail;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.JsonStringRequest;
import com.elterio.me.hottel.widget.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ReserveDetailActivity extends AppCompatActivity {
    /**
     * Request codes that tie each started dialog to its branch in onActivityResult; the overlay
     * settings screen uses the literal 9998 instead.
     */
    private final int REQUEST_WRITE_REVIEW = 2001;
    private final int REQUEST_REMOVE_ORDER = 2002;
    private final int REQUEST_OVERLAY_PERMISSION = 3001;
    private String purchaseProduct;
    private String userName;
    private String userPhone;
    private String reviewMessage;
    private String hotelPhone;
    /**
     * Star rating from the extras or the review dialog; 0 means no rating was given.
     */
    private int reviewRate;
    private boolean reviewExists;
    /**
     * Epoch milliseconds from the extras; 0 means the extra was absent, and then the date rows are
     * left unfilled.
     */
    private long checkinDate;
    private long checkoutDate;
    /**
     * Set once in populateData; true selects the upcoming-stay layout, false the past-stay layout.
     */
    private boolean isCheckinUpcoming;
    private HotelImageCache hotelImageCache;
    /**
     * Only assigned in the upcoming branch of populateData, so it stays null for a past stay,
     * which onResume checks for.
     */
    private HotelDetail hotelDetail;
    private LoadingDialog loadingDialog;
    private Toolbar toolbar;
    private View deleteLayer;
    private ImageView hotelImageView;
    private TextView nameTextView;
    private TextView roomTypeTextView;
    private TextView userNameTextView;
    private TextView userPhoneTextView;
    private TextView checkinTextView;
    private TextView checkoutTextView;
    private View hotelLocateLayout;
    private View askLayout;
    private View optionLayout;
    private LinearLayout informationLayout;
    private ImageView mapImageView;
    private TextView addressTextView;
    private View writeReviewLayout;
    private View readReviewLayout;
    private View purchaseLayout;
    private TextView reviewMessageTextView;
    private RatingBar readRatingBar;
    private RatingBar writeRatingBar;
    private String hotelId;
    private String purchaseCode;
    private String hotelImage;
    private String purchaseKey;
    private String hotelName;
    /**
     * One listener serves every clickable view and dispatches on the view id; a case can only fire
     * for views it was registered on, and that depends on the layout chosen in populateData.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_write_review:
                    Intent in = new Intent(ReserveDetailActivity.this, DialogReView.class);
                    in.putExtra("hotel_id", hotelId);
                    in.putExtra("hotel_name", hotelName);
                    in.putExtra("ga_from_type", "예약상세에서");
                    in.putExtra("purchase_key", purchaseKey);
                    // A nonzero rating without a message is passed on so the dialog can start from
                    // that rating.
                    if (reviewRate != 0 && reviewMessage == null) {
                        in.putExtra("user_review_rate", reviewRate);
                    }
                    // 2001 equals REQUEST_WRITE_REVIEW, so the dialog's result is handled by the
                    // first branch of onActivityResult.
                    startActivityForResult(in, 2001);
                    break;
                case R.id.button_clip_address:
                    CharSequence textToClip = addressTextView.getText();
                    // API levels below 11 only have the legacy text clipboard
                    if (Build.VERSION.SDK_INT < 11) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(textToClip);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", textToClip);
                        clipboard.setPrimaryClip(clip);
                    }

                    // The toast text is a format string filled in with the hotel name.
                    Toast.makeText(ReserveDetailActivity.this, String.format(getResources().getString(R.string.toast_clip_address), hotelName), Toast.LENGTH_SHORT).show();
                    break;
                case R.id.layout_hotel_information:
                    // The link comes from the view's tag; with no String tag set, the click does
                    // nothing.
                    String urlIR = (String) v.getTag();
                    if (urlIR != null) {
                        Intent intent = new Intent(ReserveDetailActivity.this, WebViewActivity.class);
                        intent.putExtra("title", getString(R.string.hottel_review));
                        intent.putExtra("url", urlIR);
                        startActivity(intent);
                    }
                    break;
                case R.id.button_concierge:
                    // When showChatHead returns false an explanation dialog is shown; its OK
                    // result is turned into the overlay permission settings request in
                    // onActivityResult.
                    if (!HottelUtil.showChatHead(ReserveDetailActivity.this, getString(R.string.ga_reservation_detail))) {
                        Intent intent = new Intent(ReserveDetailActivity.this, DialogImage.class);
                        intent.putExtra("title", getResources().getString(R.string.dialog_permission_overlay_title));
                        intent.putExtra("desc", getResources().getString(R.string.dialog_permission_overlay_desc));
                        intent.putExtra("img_res", R.drawable.img_popup_start);
                        startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                    }
                    break;
                case R.id.button_call:
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + hotelPhone));
                    startActivity(intent);
                    break;
                case R.id.layout_map:
                    Intent mapIntent = new Intent(ReserveDetailActivity.this, LocationActivity.class);
                    // Only the upcoming layout registers this view, and only that branch assigns
                    // hotelDetail; a missing hotel ends the click without opening a screen.
                    if (hotelDetail.getHotel() == null) {
                        break;
                    }
                    mapIntent.putExtra("hotel_latitude", hotelDetail.getHotel().getLatitude());
                    mapIntent.putExtra("hotel_longitude", hotelDetail.getHotel().getLongitude());
                    mapIntent.putExtra("hotel_address", hotelDetail.getHotel().getAddress());
                    mapIntent.putExtra("hotel_name", hotelDetail.getHotel().getName());
                    startActivity(mapIntent);
                    break;
                case R.id.layer_delete:
                    // The delete itself waits for this confirmation dialog's OK, handled in
                    // onActivityResult.
                    Intent intentRemove = new Intent(ReserveDetailActivity.this, DialogRemoveOrder.class);
                    intentRemove.putExtra("title", getResources().getString(R.string.reserve_hotel_dialog_remove_title));
                    intentRemove.putExtra("desc", getResources().getString(R.string.reserve_hotel_dialog_remove_desc));
                    startActivityForResult(intentRemove, REQUEST_REMOVE_ORDER);
                    break;
                case R.id.btn_receipt:
                    // Without a purchase code there is no receipt to look up, so the click is
                    // ignored.
                    if (purchaseCode != null) {
                        Intent receiptIntent = new Intent(ReserveDetailActivity.this, WebViewActivity.class);
                        receiptIntent.putExtra("title", getString(R.string.receipt_title));
                        receiptIntent.putExtra("url", "http://booking.example/view3/receipt?pur_code=" + purchaseCode);
                        startActivity(receiptIntent);
                    }
                    break;
                case R.id.btn_purchase_again:
                    // Books the same hotel again, from today for one night.
                    Intent againIntent = new Intent(ReserveDetailActivity.this, HotelDetailActivity.class);
                    // Example: if today is the 31st, adding one day rolls the checkout over to the
                    // 1st of the next month, since Calendar.add normalizes the date.
                    Calendar day = HottelUtil.getToday();
                    againIntent.putExtra("hotel_id", hotelId);
                    againIntent.putExtra("search_checkin_date", HottelUtil.getReservationFormat(day.getTime()));
                    day.add(Calendar.DAY_OF_MONTH, 1);
                    againIntent.putExtra("search_checkout_date", HottelUtil.getReservationFormat(day.getTime()));
                    againIntent.putExtra("search_stay", 1);
                    startActivity(againIntent);
                    break;
            }
        }
    };

    /**
     * Caches the views that populateData fills; it must run after setContentView and before
     * populateData.
     */
    private void bindViews() {
        hotelImageView = (ImageView) findViewById(R.id.imageview);
        nameTextView = (TextView) findViewById(R.id.textview_name);
        roomTypeTextView = (TextView) findViewById(R.id.textview_room_type);
        userNameTextView = (TextView) findViewById(R.id.textview_user_name);
        userPhoneTextView = (TextView) findViewById(R.id.textview_user_phone);
        checkinTextView = (TextView) findViewById(R.id.textview_checkin);
        checkoutTextView = (TextView) findViewById(R.id.textview_checkout);

        askLayout = findViewById(R.id.layout_ask);
        hotelLocateLayout = findViewById(R.id.layout_hotel_locate);

        optionLayout = findViewById(R.id.layout_option);
        informationLayout = (LinearLayout) findViewById(R.id.layout_information);
        mapImageView = (ImageView) findViewById(R.id.imageview_map);
        addressTextView = (TextView) findViewById(R.id.textview_address);
        // The cast requires the address view's parent to be a RelativeLayout; the added rules pin
        // the text to the left and centre it vertically.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) addressTextView.getLayoutParams();
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param.addRule(RelativeLayout.CENTER_VERTICAL);
        addressTextView.setLayoutParams(param);

        writeReviewLayout = findViewById(R.id.layout_write_review);
        readReviewLayout = findViewById(R.id.layout_read_review);
        purchaseLayout = findViewById(R.id.layout_purchase);
        reviewMessageTextView = (TextView) findViewById(R.id.textview_review_message); //리뷰글 자리
        readRatingBar = (RatingBar) findViewById(R.id.ratingbar_read);
        writeRatingBar = (RatingBar) findViewById(R.id.ratingbar_write);
        // The receipt button is wired here rather than in populateData, so it responds in both the
        // upcoming and the past layout.
        findViewById(R.id.btn_receipt).setOnClickListener(clickListener);
    }

    /**
     * Truncates both days to midnight so only calendar dates are compared. Example: today at 14:30
     * and a check-in today at 15:00 both become 00:00 of the same day, which is not before, so the
     * result is true; a check-in yesterday gives false. The passed Calendar is changed in place.
     */
    private boolean isCheckinNotPast(Calendar toDay) {
        toDay.set(Calendar.HOUR_OF_DAY, 0);
        toDay.set(Calendar.MINUTE, 0);
        toDay.set(Calendar.SECOND, 0);
        toDay.set(Calendar.MILLISECOND, 0);

        Calendar checkinDay = Calendar.getInstance();
        checkinDay.setTimeInMillis(checkinDate);
        checkinDay.set(Calendar.HOUR_OF_DAY, 0);
        checkinDay.set(Calendar.MINUTE, 0);
        checkinDay.set(Calendar.SECOND, 0);
        checkinDay.set(Calendar.MILLISECOND, 0);

        return !checkinDay.before(toDay); //checkinDay < toDay 이 아닌 경우만 온스테이지
    }

    /**
     * Reads all extras into fields, then shows one of two layouts; deleteLayer and the views from
     * bindViews must already be assigned. With no extras, the first getString throws a
     * NullPointerException.
     */
    private void populateData() {
        Intent in = getIntent();
        Bundle extras = in.getExtras();
        hotelId = extras.getString("hotel_id");
        purchaseCode = extras.getString("purchase_code");
        purchaseKey = extras.getString("purchase_key");
        hotelImage = extras.getString("hotel_image");
        hotelName = extras.getString("hotel_name");
        purchaseProduct = extras.getString("user_purchase_product");
        userName = extras.getString("user_name");
        userPhone = extras.getString("user_phone");
        checkinDate = extras.getLong("user_checkin_date", 0);
        checkoutDate = extras.getLong("user_checkout_date", 0);
        reviewMessage = extras.getString("user_review_msg", null);
        reviewRate = extras.getInt("user_review_rate", 0);
        reviewExists = extras.getBoolean("user_review_exist");
        hotelPhone = extras.getString("hotel_phone");

        // The Calendar from getToday is truncated inside isCheckinNotPast, so only its date
        // matters.
        isCheckinUpcoming = isCheckinNotPast(HottelUtil.getToday());

        AnalyticsTracker.GA_screenTracker(ReserveDetailActivity.this,
                String.format(getString(R.string.ga_reservation_detail), hotelName));
        if (isCheckinUpcoming) { //체크인이 오늘이거나 오늘 이후 일때
            ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.reserve_detail_title_today);
            // The delete option is only offered for a past stay.
            deleteLayer.setVisibility(View.GONE);
            // The cache supplies the hotel detail and the map image URL for this hotel id.
            hotelImageCache = HotelImageCache.getInstance(this, hotelId);
            hotelDetail = hotelImageCache.mHotelDetail;

            askLayout.setVisibility(View.VISIBLE);
            hotelLocateLayout.setVisibility(View.VISIBLE);
            optionLayout.setVisibility(View.GONE);
            informationLayout.setVisibility(View.GONE);
            writeReviewLayout.setVisibility(View.GONE);
            readReviewLayout.setVisibility(View.GONE);
            purchaseLayout.setVisibility(View.GONE);

            findViewById(R.id.layout_map).setOnClickListener(clickListener);
            findViewById(R.id.button_clip_address).setVisibility(View.VISIBLE);
            findViewById(R.id.button_clip_address).setOnClickListener(clickListener);
            findViewById(R.id.button_concierge).setVisibility(View.VISIBLE);
            findViewById(R.id.button_concierge).setOnClickListener(clickListener);
            findViewById(R.id.button_call).setVisibility(View.VISIBLE);
            findViewById(R.id.button_call).setOnClickListener(clickListener);

            Glide.with(this)
                    .load(hotelImageCache.mMapImageUrl)
                    .asBitmap()
                    .placeholder(R.drawable.img_map_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(mapImageView);

            // A null hotel in the cached detail leaves the address blank; the map click checks the
            // same condition.
            Hotel2 hotel = hotelDetail.getHotel();
            if (hotel != null) {
                addressTextView.setText(hotel.getAddress() + " " + hotel.getAddressDetail());
            }
        } else {
            ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.reserve_detail_title_past);
            deleteLayer.setVisibility(View.VISIBLE);

            hotelLocateLayout.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
            informationLayout.setVisibility(View.GONE);

            // Three review states: no review shows the write form; a rating without a message
            // shows the write form with the rating preset; otherwise the stored rating and message
            // are shown read-only.
            if (!reviewExists) {
                writeReviewLayout.setVisibility(View.VISIBLE);
                readReviewLayout.setVisibility(View.GONE);
                findViewById(R.id.btn_write_review).setOnClickListener(clickListener);
            } else {
                if (reviewRate != 0 && reviewMessage == null) {
                    writeReviewLayout.setVisibility(View.VISIBLE);
                    readReviewLayout.setVisibility(View.GONE);
                    findViewById(R.id.btn_write_review).setOnClickListener(clickListener);
                    writeRatingBar.setRating(reviewRate);
                } else {
                    writeReviewLayout.setVisibility(View.GONE);
                    readReviewLayout.setVisibility(View.VISIBLE);
                    readRatingBar.setRating(reviewRate);
                    reviewMessageTextView.setText(reviewMessage);
                }
            }

            findViewById(R.id.btn_purchase_again).setOnClickListener(clickListener);
        }

        // The image name from the extras is appended to the server's upload path; with none, the
        // image view keeps whatever the layout gives it.
        if (hotelImage != null) {
            Glide.with(this)
                    .load("http://img.booking.example/uploads/" + hotelImage)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(hotelImageView);
        }

        nameTextView.setText(hotelName);
        roomTypeTextView.setText(purchaseProduct);
        userNameTextView.setText(userName);
        userPhoneTextView.setText(userPhone);

        // Both dates must be present; if either is 0, neither row is set.
        if (checkinDate != 0 && checkoutDate != 0) {
            // Month, day, weekday and 24-hour time, with the weekday name taken from the default
            // locale; e.g. a check-in on 5 March at 15:00 gives "3월 5일", the weekday, then
            // "15:00".
            final SimpleDateFormat sdf = new SimpleDateFormat("M월 d일 E요일 HH:mm");
            Calendar cal = Calendar.getInstance();

            cal.setTime(new Date(checkinDate));
            String checkInDateAndTimeStr = sdf.format(cal.getTime());

            cal.setTime(new Date(checkoutDate));
            String checkOutDateAndTimeStr = sdf.format(cal.getTime());

            checkinTextView.setText(checkInDateAndTimeStr);
            checkoutTextView.setText(checkOutDateAndTimeStr);
        }

    }

    /**
     * Sends a DELETE for this purchase key along with the user key stored in preferences, or an
     * empty string if none is stored. Success closes the screen; failure only dismisses the
     * loading dialog and logs the error and any status code, leaving the screen open.
     */
    private void deleteReservation() {
        loadingDialog.show();
        String userKey = HottelUtil.getPreference().getStringPreferences("user_key", "");
        HashMap<String, String> params = new HashMap<>();
        params.put("user_key", userKey);
        params.put("pkey", purchaseKey);

        JsonStringRequest deleteReservedReq =
                new JsonStringRequest(Request.Method.DELETE, HottelServerApi.getUrlReservedOrderDelete() + "?", HottelUtil.checkHashMapParams(params),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                loadingDialog.dismiss();
                                finish();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        Logger2.v(Logger2.LogLevel.U, "deleteReservedRequest VolleyError " + error.toString());
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            Logger2.v(Logger2.LogLevel.U, "deleteReservedRequest VolleyError " + networkResponse.statusCode);
                        }
                    }
                });

        // The tag lets this request be found in the shared queue by tag.
        GlobalApplication.getInstance().addToRequestQueue(deleteReservedReq,
                HottelServerApi.getTagDeleteReservedOrder());
    }

    /**
     * Every close, including the early finish in onCreate, plays the exit animation that mirrors
     * the entry animation set in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A saved review replaces the write form with the read view; a missing rating extra
        // defaults to 5, and reviewExists is set so the state matches populateData's read-only
        // case.
        if (requestCode == REQUEST_WRITE_REVIEW && resultCode == RESULT_OK) {
            writeReviewLayout.setVisibility(View.GONE);
            readReviewLayout.setVisibility(View.VISIBLE);

            reviewMessage = data.getStringExtra("user_review_msg");
            reviewRate = data.getIntExtra("user_review_rate", 5);
            readRatingBar.setRating(reviewRate);
            reviewMessageTextView.setText(reviewMessage);
            reviewExists = true;
        } else if (requestCode == REQUEST_REMOVE_ORDER && resultCode == RESULT_OK) {
            // OK from the confirmation dialog starts the server delete.
            loadingDialog.show();
            deleteReservation();
        } else if (requestCode == 9998) {
            if (!HottelUtil.showChatHead(this, getString(R.string.ga_reservation_detail))) {
            }
        } else if (requestCode == REQUEST_OVERLAY_PERMISSION && resultCode == RESULT_OK) {
            // After the explanation dialog's OK, opens the system screen for this package's
            // overlay permission and waits on code 9998.
            Intent in = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(in, 9998);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance is closed at once rather than rebuilt, so the screen is only ever
        // set up from a fresh launch Intent.
        if (savedInstanceState != null) {
            finish();
        } else {
            overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
            setContentView(R.layout.activity_reserve_detail);

            toolbar = (Toolbar) findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // Bound here, before bindViews and populateData, because populateData sets its
            // visibility.
            deleteLayer = findViewById(R.id.layer_delete);
            deleteLayer.setOnClickListener(clickListener);

            loadingDialog = new LoadingDialog(this);

            bindViews();
            populateData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen and its hotel in preferences on every resume; for a past stay
        // hotelDetail is null, so the hotel entry is set to null.
        HottelUtil.getPreference().setPreferences("chathead_funnel_screen", getString(R.string.ga_reservation_detail));
        if (hotelDetail != null && hotelDetail.getHotel() != null) {
            HottelUtil.getPreference().setPreferences("chathead_funnel_hotel", hotelDetail.getHotel().getName());
        } else {
            HottelUtil.getPreference().setPreferences("chathead_funnel_hotel", null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so Analytics sees the span in which the screen
        // is started.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
