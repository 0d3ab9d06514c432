/*
 * Shows a region's hotels as price bubbles on a Google map and opens a hotel card, then a detail
 * screen, for the one the user picks. Hotels first come from the "searchHotel" intent extra; after
 * a date change a server search by location tags refills them. HotelParseTask writes the shared
 * hotels list and adds one PriceMarker per hotel to clusterManager. Tapping a bubble sets mode,
 * selectedHotelId, selectedLatLng and selectedPrice, slides in the card and animates the map's
 * bottom padding. Back, a map tap or the dimmed background hides the card again. Location updates
 * start only once both the map and the API client are ready, and only with the fine-location
 * permission.
 */
package com.elterio.me.hottel.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.Logger2.LogLevel;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.callback.DataErrorListener;
import com.elterio.me.hottel.callback.ItemSelectedListener;
import com.elterio.me.hottel.data.PriceMarker;
import com.elterio.me.hottel.server.CoinAmount;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.JsonArrayRequest;
import com.elterio.me.hottel.util.PermissionHelper;
import com.elterio.me.hottel.widget.LoadingDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;

public class MapSubSearchActivity extends BaseActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        OnMapReadyCallback, ClusterManager.OnClusterClickListener<PriceMarker>, ClusterManager.OnClusterInfoWindowClickListener<PriceMarker>, ClusterManager.OnClusterItemClickListener<PriceMarker>, ClusterManager.OnClusterItemInfoWindowClickListener<PriceMarker>, DataErrorListener, ItemSelectedListener {

    /**
     * Colon-separated location tags from the "tag" extra; each date change searches again with
     * them.
     */
    private String tag;
    /**
     * Region name from the "parent" extra, formatted into the analytics screen name in onCreate.
     */
    private String parent; // 지역이름
    private String mainLocate; // Detail ga에 보내는 지역이름

    /**
     * Read from the "payment_coin_amount" parcelable extra.
     */
    private CoinAmount paymentCoinAmount;

    /**
     * Request code for the one-button dialog shown after location permission is denied; its result
     * is handled in onActivityResult.
     */
    private final int settingsRequestCode = 2005;
    /**
     * Last target padding handed to animatePadding, stored as soon as an animation starts, so the
     * next animation starts from this target.
     */
    int paddingLeft = 0;
    int paddingTop = 0;
    int paddingRight = 0;
    int paddingBottom = 0;

    private GoogleApiClient apiClient;
    private GoogleMap map;
    private LocationRequest locationRequest;
    private ClusterManager<PriceMarker> clusterManager;
    /**
     * Set when the system says a rationale is due for the location permission; only then does a
     * denial lead to the settings dialog.
     */
    private boolean rationaleShown;
    /**
     * Latest fused location fix, written by onLocationChanged; it stays null until the first fix
     * arrives.
     */
    private LatLng currentLocation;

    private Toolbar toolbar;

    private View popupBackground;

    private LoadingDialog waitingDialog;

    /**
     * Position and price text of the last tapped bubble, kept so that bubble can be redrawn in the
     * visited color when another is picked or the card closes.
     */
    private LatLng selectedLatLng = null;
    private String selectedPrice = null;
    private boolean boundsFitted = false;

    /**
     * Replaced as a whole by each HotelParseTask run; the card, detail and selection lookups match
     * hotel ids against it without regard to case.
     */
    private ArrayList<Hotel2> hotels = new ArrayList<Hotel2>(); // 해당 지역의 숙소


    private View checkinLayout;
    private TextView checkinText;

    // Simple Hotel Card Information
    private String selectedHotelId = null;

    // fragment
    private final String SIMPLE_HOTEL_TAG = "simpleHotelFragment";

    /**
     * MODE_NONE means no card is shown. MODE_SIMPLE_HOTEL means the hotel card fragment is on
     * screen, and back, map taps and background taps close it first.
     */
    private final int MODE_NONE = 0;
    private final int MODE_SIMPLE_HOTEL = 2;

    private int mode = MODE_NONE;

    /**
     * Request codes that onActivityResult uses to tell apart results from the settings dialog, the
     * preference screen and the calendar.
     */
    private final int dialogRequestCode = 200;
    private final int preferenceRequestCode = 2006;
    private final int calendarRequestCode = 3003;

    /**
     * Draws marker info windows from two layouts inflated once and reused for every marker.
     * Because getInfoWindow returns a non-null view, the map uses it as the whole window, so
     * getInfoContents is not called.
     */
    class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private final View customWindowView;
        private final View customContentsView;

        MarkerInfoAdapter() {
            customWindowView = getLayoutInflater().inflate(R.layout.custom_info_window, null);
            customContentsView = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            applyMarkerText(marker, customWindowView);
            return customWindowView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            applyMarkerText(marker, customContentsView);
            return customContentsView;
        }

        /**
         * Paints the title red over its full length. Snippets longer than 12 characters get
         * magenta on chars 0 to 9 and blue from index 12 on, so a 20-char snippet leaves chars 10
         * and 11 in the default color. A null or shorter snippet shows blank.
         */
        private void applyMarkerText(Marker marker, View view) {
            String title = marker.getTitle();
            final TextView desc = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                // Spannable string allows us to edit the formatting of the text.
                SpannableString titleText = new SpannableString(title);
                titleText.setSpan(new ForegroundColorSpan(Color.RED), 0, titleText.length(), 0);
                desc.setText(titleText);
            } else {
                desc.setText("");
            }

            final String snippet = marker.getSnippet();
            final TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
            if (snippet != null && snippet.length() > 12) {
                SpannableString snippetText = new SpannableString(snippet);
                snippetText.setSpan(new ForegroundColorSpan(Color.MAGENTA), 0, 10, 0);
                snippetText.setSpan(new ForegroundColorSpan(Color.BLUE), 12, snippet.length(), 0);
                snippetUi.setText(snippetText);
            } else {
                snippetUi.setText("");
            }
        }
    }

    /**
     * Builds the map fragment, the location client and the toolbar, then reads the search context
     * from the intent: tags, region, coin amount, dates and nights. Map setup and hotel loading
     * wait for onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
        setContentView(R.layout.activity_map_sub_search);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        // Create an instance of GoogleAPIClient.
        locationRequest = LocationRequest.create();

        // Connected in onStart and disconnected in onStop; onConnected then starts location
        // handling.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Toolbar settings
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.locate_search_sub_map);

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tag = getIntent().getStringExtra("tag");
        parent = getIntent().getStringExtra("parent");
        mainLocate = getIntent().getStringExtra("main_locate");

        // coin data
        paymentCoinAmount = (CoinAmount) getIntent().getParcelableExtra("payment_coin_amount");

        String reservationStartDate = getIntent().getStringExtra("search_checkin_date");
        String reservationEndDate = getIntent().getStringExtra("search_checkout_date");

        // Both dates are parsed from the caller's string extras; a missing stay count falls back
        // to 1 night.
        checkInDate = HottelUtil.getReservationDate(reservationStartDate);
        checkOutDate = HottelUtil.getReservationDate(reservationEndDate);
        stayNights = getIntent().getIntExtra("search_stay", 1);

        checkinLayout = findViewById(R.id.layout_checkin);
        findViewById(R.id.layout_checkindate).setOnClickListener(clickListener);
        checkinText = (TextView) findViewById(R.id.checkin_text);
        // Shows today as a placeholder; updateDateText below replaces it with the full range.
        checkinText.setText(HottelUtil.getDateCheckinDetailFormat(HottelUtil.getToday().getTime()));

        popupBackground = findViewById(R.id.layout_popup_background);
        popupBackground.setOnClickListener(clickListener);

        updateDateText();

        // currentLocation is formatted as it is at this point, before any onLocationChanged call.
        AnalyticsTracker.GA_screenTracker(this, String.format(getString(R.string.ga_search_locate_map), parent, currentLocation));

    }

    /**
     * Clears the map's markers and plays the reverse of the transition used in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        if (map != null) {
            map.clear();
        }
        // activity transition
        overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
    }

    // RuntimePermission
    private void clearCurrentActivity() {
        // From Android M on, the permission is asked at runtime, with request code 1 as matched in
        // onRequestPermissionsResult. Only once it is granted, and only if the map exists, are the
        // my-location layer and fused updates turned on. Below M, the install-time grant is
        // assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                // Both branches ask for the same permission; the rationale case only records
                // rationaleShown so a later denial can offer the settings screen.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    rationaleShown = true;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            } else {
                if (map != null) {
                    map.setMyLocationEnabled(true);

                    //noinspection MissingPermission
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                }
            }
        } else {
            if (map != null) {
                map.setMyLocationEnabled(true);

                //noinspection MissingPermission
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        }
    }

    // 팝업 컨펌
    private void showConfirmDialog(int titleResourceId, int contentResourceId, int btnResourceId, int requestCode, boolean oneBtn) {
        // Opens DialogCommon with the resolved strings; its result arrives in onActivityResult
        // under the given request code.
        Intent intent = new Intent(this, DialogCommon.class);
        intent.putExtra("title", getResources().getString(titleResourceId));
        intent.putExtra("content", getResources().getString(contentResourceId));
        intent.putExtra("btn", getResources().getString(btnResourceId));
        intent.putExtra("oneBtn", oneBtn);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Writes "check-in - check-out / N nights" into the date bar. A null check-in falls back to
     * today, creating the preference first, since HottelUtil.getToday is read right after.
     * Check-out gets no such fallback.
     */
    private void updateDateText() {
        if (checkInDate == null) {
            if (HottelUtil.getPreference() == null) {
                HottelUtil.createPreference(this);
            }
            checkInDate = HottelUtil.getToday().getTime();
        }
        String text = HottelUtil.getDateCheckinDetailFormat(checkInDate) + " - " + HottelUtil.getDateCheckinDetailFormat(checkOutDate);
        text += " / " + String.format(getString(R.string.calendar_info_stay_text), stayNights);
        checkinText.setText(text);
    }

    /**
     * Searches from the current check-in date, formatted with HottelUtil.getReservationFormat.
     */
    private void searchHotelsAt(String locationTags) { // 지역이름으로 호텔 검색
        String fromdate = HottelUtil.getReservationFormat(checkInDate);
        requestHotelSearch(fromdate, locationTags);
    }

    /**
     * Sends a GET with "datenum" and one "target_loc[i]" per colon-separated tag, each in lower
     * case; "A:B" becomes target_loc[0]=a and target_loc[1]=b. A response clears the markers and
     * reparses. An error only logs and dismisses the dialog, so the old markers stay.
     */
    private void requestHotelSearch(String fromdate, String locationTags) { // 지역이름으로 호텔 검색
        showWaitingDialog();

        HashMap<String, String> params = new HashMap<>();
        params.put("datenum", fromdate);
        String[] tagArry = locationTags.split(":");
        if (tagArry != null && tagArry.length > 0) {
            for (int i = 0; i < tagArry.length; i++) {
                String tag = tagArry[i];
                if (tag != null) {
                    tag = tag.toLowerCase();
                }
                params.put("target_loc[" + i + "]", tag);
            }
        }

        JsonArrayRequest hotelSearchRequest = new JsonArrayRequest(Request.Method.GET, HottelServerApi.getUrlHottelSearchList(), HottelUtil.checkHashMapParams(params),
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    cancelWaitingDialog();

                    Location centerLocate = new Location("");
                    centerLocate.setLatitude(HottelUtil.SEOUL.latitude);
                    centerLocate.setLongitude(HottelUtil.SEOUL.longitude);

                    // Old items are cleared before the parse task adds the new ones, so markers
                    // from the last search don't mix in.
                    clusterManager.clearItems();
                    new HotelParseTask().execute(centerLocate, response.toString());
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger2.e(LogLevel.U, "onErrorResponse " + error.toString());
                    cancelWaitingDialog();
                }
            });

        // Queued under the search-list tag in the app-wide Volley queue.
        GlobalApplication.getInstance().addToRequestQueue(hotelSearchRequest, HottelServerApi.getTagHottelSearchList());
    }

    /**
     * Passes the hotel id, analytics source labels, the stay dates as strings and the current
     * night count to HotelDetailActivity.
     */
    private void openHotelDetail(String hotel_uid, String checkindate, String checkoutdate) {
        Intent hotel = new Intent(this, HotelDetailActivity.class);
        hotel.putExtra("hotel_id", hotel_uid);
        hotel.putExtra("ga_from_type", "지역명검색"); // GA
        hotel.putExtra("ga_from_locate_detail", getString(R.string.hotel_product_impression_mapsubsearch)); // GA
        hotel.putExtra("search_checkin_date", checkindate);
        hotel.putExtra("search_checkout_date", checkoutdate);
        hotel.putExtra("search_stay", stayNights);

        startActivity(hotel);
    }

    // Animates the map padding from the current values to the given ones
    public void animatePadding(final int l, final int t, final int r, final int b) {
        // The new targets are written to the padding fields right away, so a call made
        // mid-animation starts from the old target, not from the padding on screen. Each frame,
        // about every 16 ms, sets start + (target - start) * fraction. Going from bottom 0 to 300
        // at fraction 0.5 gives 150. The overshoot interpolator can carry values past the target
        // before they settle. The frame that runs once 300 ms have passed does not post another.
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final long duration = 300; // 0.3sec

        final Interpolator interpolator = new OvershootInterpolator();

        final int startLeftPadding = paddingLeft;
        final int startTopPadding = paddingTop;
        final int startRightPadding = paddingRight;
        final int startBottomPadding = paddingBottom;

        paddingLeft = l;
        paddingTop = t;
        paddingRight = r;
        paddingBottom = b;

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float fraction = interpolator.getInterpolation((float) elapsed /
                        duration);

                int nowLeftPadding = (int) (startLeftPadding + ((l - startLeftPadding) * fraction));
                int nowTopPadding = (int) (startTopPadding + ((t - startTopPadding) * fraction));
                int nowRightPadding = (int) (startRightPadding + ((r - startRightPadding) * fraction));
                int nowBottomPadding = (int) (startBottomPadding + ((b - startBottomPadding) * fraction));
                map.setPadding(nowLeftPadding, nowTopPadding, nowRightPadding, nowBottomPadding);

                if (elapsed < duration) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    // =============================================================================================
    // Simple Hotel Card Information
    private void showHotelFragment() {
        // Acts only in MODE_SIMPLE_HOTEL. The hotel whose id matches selectedHotelId is passed to
        // the card as Gson JSON under "hotel_body"; with no match, the arguments stay empty. The
        // fragment is added under SIMPLE_HOTEL_TAG so later lookups can find it.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        switch(mode) {
            case MODE_SIMPLE_HOTEL:
                transaction.setCustomAnimations(R.anim.fragment_enter_slide, R.anim.fragment_exit_slide, R.anim.fragment_enter_slide, R.anim.fragment_exit_slide);

                HotelCardFragment fragment = new HotelCardFragment();
                Bundle bundle = new Bundle();

                for (Hotel2 hotel : hotels) {
                    if (hotel.getId().equalsIgnoreCase(selectedHotelId)) {
                        Gson gson = HottelServerApi.getGson();
                        String hotelData = gson.toJson(hotel);

                        bundle.putString("hotel_body", hotelData);
                        break;
                    }
                }
                fragment.setArguments(bundle);

                transaction.add(R.id.layout_fragment, fragment, SIMPLE_HOTEL_TAG);
                transaction.commit();
                break;
        }
    }

    /**
     * Removes the card only if it is found by its tag. It then shrinks the bottom padding back to
     * 0, redraws the last picked bubble in the visited color and returns mode to MODE_NONE. If no
     * fragment is found, mode is left unchanged.
     */
    private void hideHotelFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch(mode) {
            case MODE_SIMPLE_HOTEL:
                transaction.setCustomAnimations(R.anim.fragment_enter_slide, R.anim.fragment_exit_slide, R.anim.fragment_enter_slide, R.anim.fragment_exit_slide);

                Fragment fragment = fragmentManager.findFragmentByTag(SIMPLE_HOTEL_TAG);

                if (fragment != null) {
                    transaction.remove(fragment);
                    transaction.commit();

                    if (mode == MODE_SIMPLE_HOTEL) {
                        setMorePadding(false);

                        if (selectedLatLng != null) {
                            Collection<Marker> markers = clusterManager.getMarkerCollection().getMarkers();
                            for (Marker marker : markers) {
                                if (marker.getPosition().equals(selectedLatLng)) {
                                    Bitmap bitmap = null;
                                    IconGenerator bubbleGenerator = new IconGenerator(this);
                                    bubbleGenerator.setColor(getResources().getColor(R.color.cold4cece));
                                    bubbleGenerator.setTextAppearance(R.style.locate_map_bubble_selected);
                                    bitmap = bubbleGenerator.makeIcon(selectedPrice);
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                                    break;
                                }
                            }
                        }
                    }

                    mode = MODE_NONE;
                }
                break;
        }
    }

    /**
     * Does nothing until onResume or onActivityResult has created the dialog, and nothing if it is
     * already showing.
     */
    private void showWaitingDialog() {
        Logger2.e(LogLevel.U, "showWaitingDialog");

        if(waitingDialog == null || waitingDialog.isShowing()) {
            return;
        }

        waitingDialog.show();
    }

    /**
     * Safe to call when no dialog is showing. A null dialog is first created against the
     * application context, then dismissed.
     */
    private void cancelWaitingDialog() {
        Logger2.e(LogLevel.U, "cancelWaitingDialog");

        if(waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        } else {
            if(waitingDialog == null) {
                Logger2.e(LogLevel.U, "cancelWaitingDialog weired");
                waitingDialog = new LoadingDialog(GlobalApplication.getInstance());
                waitingDialog.dismiss();
            } else {
                Logger2.e(LogLevel.U, "cancelWaitingDialog weired not showing");
                waitingDialog.dismiss();
            }
        }
    }

    @Override
    public void itemSelectedListener(String url) {
        for (Hotel2 hotel : hotels) {
            if (url.equalsIgnoreCase(hotel.getId())) {
                openHotelDetail(hotel.getId(), HottelUtil.getReservationFormat(checkInDate), HottelUtil.getReservationFormat(checkOutDate));
            }
        }
    }

    @Override
    public void dataErrorListener(int result) {
        switch(result) {
            case 2:
                if (mode != MODE_NONE) {
                    Toast.makeText(this, R.string.map_simplehotel_null_error, Toast.LENGTH_SHORT).show();
                    MapSubSearchActivity.this.onBackPressed();
                }
                break;
        }
    }

    @Override
    public void dateChangeListener() {
        super.dateChangeListener();

        if (HottelUtil.getPreference() == null) {
            HottelUtil.createPreference(this);
        }
        checkInDate = HottelUtil.getToday().getTime();

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(checkInDate);
        startCalendar.add(Calendar.DATE, stayNights);
        checkOutDate = startCalendar.getTime();
        updateDateText();

        searchHotelsAt(tag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (waitingDialog == null) {
            waitingDialog = new LoadingDialog(this);
        }

        // Settings dialog: confirming opens this app's system settings page, and anything else
        // closes the activity.
        if (requestCode == settingsRequestCode) {
            if (resultCode == RESULT_OK) {
                Intent appDetailsIntent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                appDetailsIntent.setData(Uri
                        .parse("package:" + getPackageName()));
                startActivity(appDetailsIntent);
            } else {
                finish();
                return;
            }
        } else if (requestCode == preferenceRequestCode) {
            if (HottelUtil.getPreference() == null) {
                HottelUtil.createPreference(this);
            }
            checkInDate = HottelUtil.getToday().getTime();

            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(checkInDate);
            startCalendar.add(Calendar.DATE, stayNights);
            checkOutDate = startCalendar.getTime();
            updateDateText();

            searchHotelsAt(tag);
        } else if (requestCode == calendarRequestCode) {
            if (resultCode == RESULT_OK) {
                long userCheckInTime = data.getLongExtra("user_checkin_date", 0);
                long userCheckOutTime = data.getLongExtra("user_checkout_date", 0);
                int userStay = data.getIntExtra("user_stay", 1);

                if (userCheckInTime >= 1 && userCheckOutTime >= 1) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(userCheckInTime);
                    checkInDate = calendar.getTime();

                    calendar.setTimeInMillis(userCheckOutTime);
                    checkOutDate = calendar.getTime();

                    stayNights = userStay;
                    updateDateText();
                    searchHotelsAt(tag);
                }
            }
        }
    }

    // Activity Life Cycle
    @Override
    protected void onResume() {
        super.onResume();

        if (waitingDialog == null) {
            waitingDialog = new LoadingDialog(this);
        }
    }

    /**
     * Paired with onStop, so the location client is connected only while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * The dimmed background closes an open card through onBackPressed. The date bar opens
     * CalendarV2Activity, passing 1 as "calendar_stay", and waits for calendarRequestCode.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.layout_popup_background:
                    if (mode != MODE_NONE) {
                        MapSubSearchActivity.this.onBackPressed();
                    }
                    break;
                case R.id.layout_checkindate:
                    // simple calendar
                    Intent calendarIntent = new Intent(MapSubSearchActivity.this, CalendarV2Activity.class);
                    calendarIntent.putExtra("calendar_stay", 1);
                    MapSubSearchActivity.this.startActivityForResult(calendarIntent, calendarRequestCode);
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        if(mode != MODE_NONE) {
            hideHotelFragment();
        } else {
            super.onBackPressed();
        }
    }

    // MAP
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Logger2.v(LogLevel.U, "MapSearchActivity onMapReady");

        // MAP settings
        map = googleMap;

        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.setOnMyLocationButtonClickListener(this);
        map.setOnMapClickListener(this);
        map.setInfoWindowAdapter(new MarkerInfoAdapter());

        clusterManager = new ClusterManager<PriceMarker>(this, map);
        clusterManager.setRenderer(new HotelClusterRenderer());

        map.setOnCameraChangeListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);
        map.setOnInfoWindowClickListener(clusterManager);

        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterInfoWindowClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);

        Location centerLocate = new Location("");
        centerLocate.setLatitude(HottelUtil.SEOUL.latitude);
        centerLocate.setLongitude(HottelUtil.SEOUL.longitude);

        new HotelParseTask().execute(centerLocate);
        // The client may have connected before the map was ready.
        if (apiClient != null && apiClient.isConnected()) clearCurrentActivity();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if(mode != MODE_NONE) {
            hideHotelFragment();
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
    }

    // marker parsing!!
    private class HotelParseTask extends AsyncTask<Object, Void, Void> {
        private String json;
        private Location location;
        @Override
        protected Void doInBackground(Object... params) {
            Type hotelListType = new TypeToken<ArrayList<Hotel2>>() { }.getType();
            location = (Location)params[0];
            if (params.length > 1) {
                json = (String)params[1];
            }
            if (json != null) {
                hotels = HottelServerApi.getGson().fromJson(json, hotelListType);
            } else {
                hotels = HottelServerApi.getGson().fromJson(getIntent().getStringExtra("searchHotel"), hotelListType);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (hotels != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Hotel2 hotel : hotels) {
                    // Each bubble's text is the hotel price formatted with the hotel_price_unit
                    // string.
                    String hotelPrice = String.format(getString(R.string.hotel_price_unit), hotel.getPrice());

                    LatLng hotelLatLng = new LatLng(hotel.getLatitude(), hotel.getLongitude());
                    PriceMarker offsetItem = new PriceMarker(hotelLatLng, hotel.getId(), hotelPrice);
                    clusterManager.addItem(offsetItem);
                    builder.include(hotelLatLng);
                }

                // The camera is fitted to the hotel bounds only on the first parse that has
                // hotels. Later searches, after a date change, keep the user's current view.
                if (!boundsFitted && !hotels.isEmpty()) {
                    boundsFitted = true;
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDimensionPixelSize(R.dimen.map_marker_cener_padding));
                    map.moveCamera(cameraUpdate);
                }

                clusterManager.cluster();
            }
        }
    }

    ///////////////////// MAP
    // cluster magnet
    private class HotelClusterRenderer extends DefaultClusterRenderer<PriceMarker> {

        private final IconGenerator bubbleGenerator;

        public HotelClusterRenderer() {
            super(getApplicationContext(), map, clusterManager);
            bubbleGenerator = new IconGenerator(getApplicationContext());

            bubbleGenerator.setTextAppearance(R.style.locate_map_bubble_normal);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<PriceMarker> cluster, MarkerOptions markerOptions) {
            markerOptions.anchor(0.5f, 0.5f);
            super.onBeforeClusterRendered(cluster, markerOptions);
        }

        @Override
        protected void onBeforeClusterItemRendered(PriceMarker offsetItem, MarkerOptions markerOptions) {
            Bitmap image = bubbleGenerator.makeIcon(offsetItem.price);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(image));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Groups of 5 or more hotels draw as one cluster icon; 4 or fewer draw as separate
            // price bubbles.
            return cluster.getSize() > 4;
        }
    }

    @Override
    public boolean onClusterClick(Cluster<PriceMarker> cluster) {
        // Zoom in one level towards the first item of the cluster.
        final LatLng position = cluster.getItems().iterator().next().getPosition();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                float maxZoom = map.getCameraPosition().zoom;
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, maxZoom + 1);
                map.animateCamera(cameraUpdate, 300, null);
            }
        }, 100);
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<PriceMarker> cluster) {

    }

    @Override
    public boolean onClusterItemClick(PriceMarker priceMarker) {
        selectedHotelId = priceMarker.name;

        IconGenerator bubbleGenerator = new IconGenerator(this);
        Bitmap bitmap = null;
        // stops once two markers (new and previous selection) have been updated
        boolean oneMatched = false;
        Collection<Marker> markers = clusterManager.getMarkerCollection().getMarkers();
        for (Marker marker : markers) {
            // A tapped position equal to the previous selection matches this branch first, so that
            // bubble keeps the selected color.
            if (marker.getPosition().equals(priceMarker.getPosition())) {
                Logger2.v(LogLevel.U, marker.getPosition().toString());

                bubbleGenerator.setColor(getResources().getColor(R.color.hottel_color));
                bubbleGenerator.setTextAppearance(R.style.locate_map_bubble_selected);

                bitmap = bubbleGenerator.makeIcon(priceMarker.price);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                if (!oneMatched) {
                    oneMatched = true;
                } else {
                    break;
                }
            } else if (selectedLatLng != null && marker.getPosition().equals(selectedLatLng)) {

                bubbleGenerator.setColor(getResources().getColor(R.color.cold4cece));
                bubbleGenerator.setTextAppearance(R.style.locate_map_bubble_selected);

                bitmap = bubbleGenerator.makeIcon(selectedPrice);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                if (!oneMatched) {
                    oneMatched = true;
                } else {
                    break;
                }
            }
        }

        // Saved only after the loop, so the loop above could still find the previous selection.
        selectedLatLng = priceMarker.getPosition();
        selectedPrice = priceMarker.price;

        switch(mode) {
            case MODE_SIMPLE_HOTEL:
                HotelCardFragment fragment = (HotelCardFragment) getSupportFragmentManager().findFragmentByTag(SIMPLE_HOTEL_TAG);

                for (Hotel2 hotel : hotels) {
                    if (hotel.getId().equalsIgnoreCase(selectedHotelId)) {
                        Gson gson = HottelServerApi.getGson();
                        String hotelData = gson.toJson(hotel);

                        fragment.selectHotel(hotelData);
                        break;
                    }
                }
                break;
            default:
                mode = MODE_SIMPLE_HOTEL;
                showHotelFragment();
                setMorePadding(true);
                break;
        }

        return false;
    }

    /**
     * With padding on, the bottom padding is the card height dimension; with it off, it is 0.
     * Left, top and right are always animated to 0.
     */
    public void setMorePadding(boolean padding) {
        int bottomPadding = 0;
        if (padding) {
            bottomPadding = getResources().getDimensionPixelSize(R.dimen.map_simple_hotel_height);
        }
        animatePadding(0, 0, 0, bottomPadding);
    }

    @Override
    public void onClusterItemInfoWindowClick(PriceMarker priceMarker) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger2.v(LogLevel.U, "MapSearchActivity onConnected");
        clearCurrentActivity();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    clearCurrentActivity();
                } else {
                    // permission denied: offer the app settings screen
                    if (rationaleShown) {
                        showConfirmDialog(R.string.dialog_title_gps_perm_setting, R.string.dialog_desc_gps_perm_setting, R.string.dialog_btn_gps_perm_setting, settingsRequestCode, true);
                    }
                }
                return;
        }
    }
}
