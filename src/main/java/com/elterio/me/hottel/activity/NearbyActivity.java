/*
 * Shows the hotels nearest the user on a map with a swipeable pager of up to five hotel cards, and
 * draws a driving route to whichever card is selected. onStart connects a fused-location client;
 * onConnected and onMapReady both call clearCurrentActivity, which asks for location permission
 * and requests updates only once the map exists, so either order of the two callbacks works. The
 * first fix in onLocationChanged stops updates and either filters the cached HotelManager data by
 * distance or falls back to a server request. showHotelList then fills the pager, and
 * RouteFetchTask fetches each route in the background and draws it on the shared googleMap from
 * currentLocation.
 */
package com.elterio.me.hottel.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.HotelPagerAdapter;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.server.CoinAmount;
import com.elterio.me.hottel.server.HomeData2;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.LatLng2;
import com.elterio.me.hottel.server.Location2;
import com.elterio.me.hottel.server.LocationRequest2;
import com.elterio.me.hottel.server.RouteResponse;
import com.elterio.me.hottel.server.RoutePoint;
import com.elterio.me.hottel.server.RouteSegment;
import com.elterio.me.hottel.server.RouteSummary;
import com.elterio.me.hottel.server.RoomStatus;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.util.PermissionHelper;
import com.elterio.me.hottel.widget.CirclePageIndicator_v2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.elterio.textviewcustom.TextViewCustom;

/**
 * Acts as its own connection, location and map callback, so apiClient, googleMap and
 * currentLocation are all filled in by callbacks on this instance.
 */
public class NearbyActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

    private Toolbar toolbar;
    private ViewPager viewPager;
    private GoogleMap googleMap;
    private CirclePageIndicator_v2 pageIndicator;

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private CoinAmount coinAmount;

    private View layerLocate;
    private View layerNeedGps;
    private View layoutEmpty;
    private View layoutGuide;
    private View layoutBubble;

    private ArrayList<LatLng> routePoints;
    /**
     * Latest user position and the origin of every route fetch; set from a fix in
     * onLocationChanged and again in showNearbyHotels.
     */
    private LatLng currentLocation;
    /**
     * Replaced by a new dialog each time one is shown; dismissed when the server answers or when
     * cached hotel data is found for a fix.
     */
    private com.elterio.me.hottel.widget.LoadingDialog loadingDialog;

    /**
     * Set only when the system reports that a rationale should be shown;
     * onRequestPermissionsResult opens the settings dialog after a denial only when this is true.
     */
    private boolean showPermissionRationale;

    /**
     * Request code for the permission-settings dialog, matched in onActivityResult.
     */
    private final int settingsRequestCode = 2005;
    /**
     * Request code for the location permission, matched in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 1;

    /**
     * 1 while the guide bubble may be shown or hidden; reset to 0 when the hide animation ends,
     * after which showGuideBubble does nothing until it is set to 1 again.
     */
    private int guideStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // An instance recreated from saved state finishes at once instead of rebuilding its views
        // and location client.
        if (savedInstanceState != null) {
            finish();
        } else {
            overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
            setContentView(R.layout.activity_nearby);

            SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
            // onMapReady sets googleMap later; until then clearCurrentActivity skips requesting
            // location updates.
            mapFragment.getMapAsync(this);

            // setupLocationClient below replaces both of these objects, so the request and client
            // that onStart connects are the ones built there.
            locationRequest = LocationRequest.create();
            apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();

            toolbar = (Toolbar) findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            TextView textView = (TextView) findViewById(R.id.toolbar_title);
            textView.setText(R.string.search_nearby_location);

            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    finish();
                }
            });


            layerLocate = findViewById(R.id.layer_locate);
            layerNeedGps = findViewById(R.id.layer_need_gps);
            layoutEmpty = findViewById(R.id.layout_empty);
            layoutGuide = findViewById(R.id.layout_guide);
            layoutBubble = findViewById(R.id.layout_bubble);

            findViewById(R.id.move_left).setOnClickListener(clickListener);
            findViewById(R.id.move_right).setOnClickListener(clickListener);

            Intent intent = getIntent();
            // Search parameters come from the launching intent under the same keys that are
            // forwarded to HotelDetailActivity.
            coinAmount = intent.getParcelableExtra("payment_coin_amount");
            String checkIn = getIntent().getStringExtra("search_checkin_date");
            String checkOut = getIntent().getStringExtra("search_checkout_date");
            // requestHotelList falls back to today and tomorrow when checkInDate is still null.
            checkInDate = com.elterio.me.hottel.HottelUtil.getReservationDate(checkIn);
            checkOutDate = com.elterio.me.hottel.HottelUtil.getReservationDate(checkOut);
            // A missing stay extra counts as one night.
            stayNights = getIntent().getIntExtra("search_stay", 1);

            // A missing extra counts as true: true waits for a fix behind a loading dialog, false
            // shows the layer asking the user to turn on GPS.
            boolean gpsState = intent.getBooleanExtra("location", true);

            setupLocationClient();
            showGpsLayer(gpsState);

            com.elterio.me.hottel.AnalyticsTracker.GA_screenTracker(this, getString(R.string.ga_nearby));
        }
    }

    /**
     * Picks between waiting for a location and prompting for GPS; the empty and result layers are
     * hidden in both cases until showHotelList decides.
     */
    private void showGpsLayer(boolean state) {
        if (state) {
            layerNeedGps.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.GONE);
            layerLocate.setVisibility(View.GONE);
            // This dialog stays up until onLocationChanged finds cached data or the server request
            // finishes.
            loadingDialog = new com.elterio.me.hottel.widget.LoadingDialog(this, true);
            loadingDialog.show();
        } else {
            layoutEmpty.setVisibility(View.GONE);
            layerLocate.setVisibility(View.GONE);
            layerNeedGps.setVisibility(View.VISIBLE);
            // The GPS button gets its listener only here, when the prompt layer is shown.
            findViewById(R.id.button_gps).setOnClickListener(clickListener);
        }
    }

    private void setupLocationClient() {
        // Balanced-power priority with a fastest interval of 16 ms; only the first fix is used,
        // because onLocationChanged removes the updates.
        locationRequest = LocationRequest.create().setFastestInterval(16).setPriority(
            LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

    }

    /**
     * One listener shared by the toolbar arrows, the GPS button, the pager's hotel cards and the
     * guide overlay, dispatched by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_gps:
                    // The loading dialog is shown before the system location settings open, so it
                    // is already visible when a fix arrives after the user returns.
                    loadingDialog = new com.elterio.me.hottel.widget.LoadingDialog(NearbyActivity.this, true);
                    loadingDialog.show();

                    final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    break;

                case R.id.move_left:
                    // The arrow buttons move one page at a time and stay within 0 to count-1, so
                    // clicks at either end do nothing.
                    if (viewPager.getCurrentItem() > 0) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                    }
                    break;

                case R.id.move_right:
                    if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    }
                    break;

                case R.id.button_home:
                    finish();
                    break;

                case R.id.layout_map_hotel:
                    loadingDialog = new com.elterio.me.hottel.widget.LoadingDialog(NearbyActivity.this);
                    // The clicked card is taken to be the pager's current page, and its hotel id
                    // is what the detail screen receives.
                    String hotelId = ((HotelPagerAdapter)viewPager.getAdapter()).getItem(
                        viewPager.getCurrentItem()).getId();
                    Intent intent2 = new Intent(NearbyActivity.this, HotelDetailActivity.class);
                    intent2.putExtra("hotel_id", hotelId);
                    intent2.putExtra("ga_from_type", "주변호텔");
                    intent2.putExtra("ga_from_locate_detail", getString(R.string.hotel_product_impression_nearby));

                    // Dates are passed on as formatted strings under the same extra keys this
                    // activity reads in onCreate, so the detail screen keeps the same stay.
                    intent2.putExtra("search_checkin_date",
                        com.elterio.me.hottel.HottelUtil.getReservationFormat(checkInDate));
                    intent2.putExtra("search_checkout_date",
                        com.elterio.me.hottel.HottelUtil.getReservationFormat(checkOutDate));
                    intent2.putExtra("search_stay", stayNights);

                    startActivity(intent2);
                    break;

                case R.id.layout_guide:
                    showGuideBubble(false);
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Gate for starting location updates. On API 23 and above a missing permission triggers a
     * request, and onRequestPermissionsResult calls back here once it is granted. Updates start
     * only if googleMap is set, and onMapReady calls this again when the client is already
     * connected.
     */
    private void clearCurrentActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Both branches request the permission; the rationale branch also records the flag
                // that later decides whether a denial opens the settings dialog.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showPermissionRationale = true;
                    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
                } else {
                    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
                }
            } else {
                if (googleMap != null) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                }
            }
        } else {
            // Below API 23 the permission is granted at install, so updates are requested
            // directly.
            if (googleMap != null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        }
    }

    /**
     * Builds the list from server-marked categories instead of measured distance: every available
     * hotel in each location whose isNear flag is set, in the order of the location and hotel
     * lists.
     */
    private void showNearbyHotels(double latitude, double longitude) {

        currentLocation = new LatLng(latitude, longitude);

        HotelManager hotelManager = HotelManager.getInstance();
        ArrayList<Hotel2> list = new ArrayList<Hotel2>();

        HomeData2 hotelList = hotelManager.getHotel();

        for (Location2 location : hotelList.getLocationList()) {

            if (location.isNear() == true) {
                for (Hotel2 hotel : hotelList.getHotelList(location.getCategory())) {
                    if (hotel.getRoomStatus() == RoomStatus.AVAILABLE) {
                        list.add(hotel);
                    }
                }
            }
        }

        showHotelList(list);

    }

    /**
     * Opens DialogCommon for a result, resolving the string resource ids first; the answer arrives
     * in onActivityResult under requestCode.
     */
    private void showDialog(int title, int desc, int btn, int requestCode, boolean setSingleBtn) {
        Intent intent = new Intent(this, DialogCommon.class);
        intent.putExtra("title", getResources().getString(title));
        intent.putExtra("content", getResources().getString(desc));
        intent.putExtra("btn", getResources().getString(btn));
        intent.putExtra("oneBtn", setSingleBtn);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Used when no hotel data is cached. It posts the user key, the fix and the check-in date; on
     * success the response becomes the HotelManager data and the near categories are shown, and on
     * failure only a toast appears and no list is built.
     */
    private void requestHotelList(Location location) {
        AnalyticsTracker.getDuration_GA_New();
        // An absent user key is sent as an empty string.
        String userKey = HottelUtil.getPreference().getStringPreferences("user_key", "");

        // without a check-in date, search from today for one night
        if (checkInDate == null) {
            if (HottelUtil.getPreference() == null) {
                HottelUtil.createPreference(this);
            }
            checkInDate = HottelUtil.getToday().getTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(checkInDate);
            // Calendar is lenient, so adding one day rolls over month ends: a check-in of 31
            // January gives a check-out of 1 February.
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
            checkOutDate = calendar.getTime();
        }

        // Only the check-in date goes into the request body; the check-out date stays local.
        LocationRequest2 requestBody = new LocationRequest2(userKey, location,
            HottelUtil.getReservationFormat(checkInDate));
        String body = HottelServerApi.getGson().toJson(requestBody);

        GsonRequest<HomeData2> request = new GsonRequest<>(Request.Method.POST,
            HottelServerApi.getUrlHottelList(), HomeData2.class, null, null, body,
            new Response.Listener<HomeData2>() {
                @Override
                public void onResponse(HomeData2 data) {
                    loadingDialog.dismiss();
                    // The response replaces the HotelManager data, so later fixes in this session
                    // filter it locally instead of calling the server.
                    HotelManager.createInstance(NearbyActivity.this, data);
                    HottelUtil.saveTimeSyncGap(data.getTimeSync());
                    // currentLocation was set in onLocationChanged before this request was sent,
                    // so it holds the fix that triggered it.
                    showNearbyHotels(currentLocation.latitude, currentLocation.longitude);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingDialog.dismiss();
                    Logger2.v(Logger2.LogLevel.U, "hotelRequest VolleyError " + error.toString());
                    Toast.makeText(NearbyActivity.this,
                        getString(R.string.error_network) + System.getProperty("line.separator")
                            + error.toString(), Toast.LENGTH_SHORT).show();
                }
            });

        // The request is queued on the application-wide Volley queue under the hotel-list tag.
        GlobalApplication.getInstance().addToRequestQueue(request, HottelServerApi.getTagHottelList());
    }

    /**
     * Either shows the empty layout, or builds the pager and starts the route for its first card.
     */
    private void showHotelList(ArrayList<Hotel2> list) {
        layerNeedGps.setVisibility(View.GONE);

        // With no hotels, no adapter is built and no route is fetched, so viewPager keeps whatever
        // state it had before.
        if (list.size() < 1) {
            layerLocate.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.VISIBLE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
            layerLocate.setVisibility(View.VISIBLE);

            // show at most five hotels
            if (list.size() > 5) {
                // Clearing the subList removes those items from the caller's list: eight hotels
                // lose indices 5 to 7, and the five kept are the nearest when the list came from
                // onLocationChanged.
                list.subList(5, list.size()).clear();
            }

            HotelPagerAdapter adapter = new HotelPagerAdapter(this, list);
            adapter.setOnClickListener(clickListener);
            adapter.notifyDataSetChanged();

            routePoints = new ArrayList<LatLng>();

            viewPager = (ViewPager) findViewById(R.id.viewpager_nearby);
            viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.map_viewpage_margin));
            viewPager.setAdapter(adapter);

            // The page listener below reacts only to page changes, so the route for page 0 is
            // started here.
            Hotel2 hotel = adapter.getItem(0);
            // The arguments must stay in the order origin, destination, index, matching the casts
            // in doInBackground.
            new RouteFetchTask().execute(currentLocation, toLatLng(hotel), 0);

            pageIndicator = (CirclePageIndicator_v2) findViewById(R.id.circlepageindicator);
            // Page changes reach pageChangeListener through the indicator, which is bound to the
            // pager here.
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            pageIndicator.setViewPager(viewPager);

            AnalyticsTracker.GA_eventTracker(this, getString(R.string.ga_nearby), "주변호텔",
                "주변호텔_호텔갯수", AnalyticsTracker.GA_STRING_EMPTY, adapter.getCount());
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit transition reverses the slide-in set in onCreate.
        overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The permission-settings dialog returns OK to open this app's system settings page, where
        // location can be granted; any other result closes the screen.
        if (requestCode == settingsRequestCode) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Connection is the first of the two conditions for starting updates; the other is a ready
        // map.
        clearCurrentActivity();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Handles the first fix only: updates are removed straight away, so a later fix needs a
        // new request.
        currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

        stopLocationUpdates();

        // compute radius
        final float MAX_DISTANCE = 15000.0f;
        HashMap<String, Float> mapDist = new HashMap<String, Float>();

        HomeData2 hotelData;
        HotelManager hotelManager = HotelManager.getInstance();
        // Cached data is filtered locally after closing the dialog. With no manager or no data,
        // the server request takes over and this method returns without building a list.
        if (hotelManager != null) {
            hotelData = hotelManager.getHotel();
            if (hotelData != null) {
                loadingDialog.dismiss();
            } else {
                requestHotelList(location);
                return;
            }
        } else {
            requestHotelList(location);
            return;
        }

        for (Map.Entry<String, Hotel2> item : hotelData.getHotelSimpleMap().entrySet()) {
            String key = item.getKey();
            Hotel2 hotel = item.getValue();

            // A provider-less Location serves only as the target for distanceTo.
            Location l = new Location("");
            l.setLatitude(hotel.getLatitude());
            l.setLongitude(hotel.getLongitude());

            float distance = location.distanceTo(l);
            // The limit is inclusive, so a hotel at exactly 15000.0 m is kept.
            if (distance <= MAX_DISTANCE) {
                mapDist.put(key, distance);
            }
        }

        TreeMap<String, Float> sortedMap = new TreeMap<String, Float>(mapDist);
        sortedMap.keySet().iterator();
        // Keys are ordered by ascending distance: {a=3200, b=800, c=12000} gives b, a, c.
        List mapKeys = sortByValue(mapDist);
        Iterator<String> mapIter = mapKeys.iterator();

        ArrayList<Hotel2> list = new ArrayList<Hotel2>();
        Hotel2 hotel;
        while (mapIter.hasNext()) {
            String keyInList = mapIter.next();

            // find hotel by id
            hotel = hotelData.findHotelSimple(keyInList);
            // Only available hotels are kept, still in nearest-first order, before showHotelList
            // trims the list to five.
            if (hotel.getRoomStatus() == RoomStatus.AVAILABLE) {
                list.add(hotel);
            }
        }

        showHotelList(list);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);

        // The camera starts at a fixed point at zoom 12.5 until a route or marker moves it.
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(HottelUtil.SEOUL_GANGNAM, 12.5f));
        // The client may have connected before the map was ready.
        if (apiClient != null && apiClient.isConnected()) clearCurrentActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (googleMap != null) {
            // Clearing removes every marker and polyline, and nothing in onResume redraws them.
            googleMap.clear();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // A grant retries clearCurrentActivity. A denial after a rationale opens the
            // single-button settings dialog, and any other denial leaves the screen as it is.
            if (PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
                clearCurrentActivity();
            } else if (showPermissionRationale) {
                showDialog(R.string.dialog_title_gps_perm_setting, R.string.dialog_desc_gps_perm_setting,
                    R.string.dialog_btn_gps_perm_setting, settingsRequestCode, true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records this screen as the current funnel screen and clears the funnel hotel in
        // preferences each time the activity resumes.
        com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("chathead_funnel_screen", getString(R.string.ga_nearby));
        com.elterio.me.hottel.HottelUtil.getPreference().setPreferences("chathead_funnel_hotel", null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting on every start, and disconnecting in onStop, means onConnected, and with it
        // the location request, runs again whenever the screen returns to the foreground.
        apiClient.connect();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * The icon is the drawable resource passed in arg.
     */
    private void addMarker(LatLng point, int arg) {

        MarkerOptions options = new MarkerOptions().position(point).icon(
            BitmapDescriptorFactory.fromResource(arg));

        googleMap.addMarker(options);
    }

    /**
     * Centers on point at the given zoom, through moveCamera.
     */
    private void zoomTo(LatLng point, float value, boolean animated) {
        CameraPosition position = new CameraPosition.Builder().target(point).zoom(value).build();

        moveCamera(position, animated);
    }

    private void moveCamera(CameraPosition position, boolean animated) {
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);

        if (animated) {
            // Animated moves take 200 ms.
            googleMap.animateCamera(update, 200, null);
        } else {
            googleMap.moveCamera(update);
        }
    }

    private LatLng toLatLng(Hotel2 hotel) {
        return new LatLng(hotel.getLatitude(), hotel.getLongitude());
    }

    /**
     * Fetches a car route off the main thread and draws it in onPostExecute. The fields set in
     * doInBackground are read there, because AsyncTask runs onPostExecute after doInBackground
     * returns.
     */
    private class RouteFetchTask extends AsyncTask<Object, Void, RouteResponse> {
        private LatLng origin;
        private LatLng destination;
        private int hotelIndex;

        @Override
        protected RouteResponse doInBackground(Object[] args) {
            origin = (LatLng)args[0];
            destination = (LatLng)args[1];
            // Unboxes the Integer page index passed as the third argument.
            hotelIndex = (int)args[2];
            HottelServerApi api = new HottelServerApi();
            // Asks HottelServerApi for a car route from origin to destination; a null result leads
            // to the marker-only fallback.
            return api.findNaverCarRoute(origin, 1, destination);
        }

        protected void onPostExecute(RouteResponse route) {
            super.onPostExecute(route);

            if (route != null) {
                // An error in the response shows only the two markers, without distance or time.
                if (route.error != null) {
                    showRouteMarkers(origin, destination, hotelIndex);
                    return;
                }

                RouteSummary summary = route.getNaverSummaryResult();
                // Integer division truncates: a totalTime of 1250 gives 20, and a totalDistance of
                // 3456 gives 3.456, which is shown below as "3.5".
                int etaCar = summary.totalTime / 60;
                int code = summary.returnCode;
                float distance = summary.totalDistance / 1000.0f;

                com.elterio.me.hottel.Logger2.v(com.elterio.me.hottel.Logger2.LogLevel.U,
                    "NAVIGATION returnCode CAR " + code + ", time " + etaCar + ", distance " + distance);
                ArrayList<LatLng> points = new ArrayList<LatLng>();

                // Missing segments, point lists, points or panorama coordinates are skipped
                // instead of failing.
                if (route.getNaverRouteResult() != null) {
                    for (RouteSegment segment : route.getNaverRouteResult()) {
                        if (segment.getNaverPointResult() != null) {
                            for (RoutePoint point : segment.getNaverPointResult()) {
                                if (point != null) {
                                    LatLng2 p2 = point.getPanorama();
                                    if (p2 != null) {
                                        LatLng p3 = new LatLng(p2.lat, p2.lng);
                                        points.add(p3);
                                    }
                                }
                            }
                        }
                    }
                }

                // Putting origin first and destination last means the list is never empty and
                // drawRoute's first and last points are the two marker positions.
                points.add(0, origin);
                points.add(points.size(), destination);

                // show etaCar and distance
                HotelPagerAdapter adapter = (HotelPagerAdapter)viewPager.getAdapter();
                // The distance and time are stored in the adapter; onPageSelected reads the
                // distance back with getHotelDistance.
                adapter.setHotelDistance(hotelIndex, distance);
                adapter.setHotelETACar(hotelIndex, etaCar);

                String distanceInKm = String.format("%.1f", distance);
                // Page views are found by the tag "pos" plus the index; if that page view does not
                // exist, the text is not updated here.
                View v = viewPager.findViewWithTag("pos" + hotelIndex);
                if (v != null) {
                    ((TextViewCustom)v.findViewById(R.id.textview_distance)).setText(
                        String.format(getString(R.string.total_distance), distanceInKm));
                    ((TextViewCustom)v.findViewById(R.id.textview_time_car)).setText(
                        String.format(getString(R.string.eta_minutes), etaCar));
                }

                drawRoute(points, distance);

                // The guide appears only while the preference is unset, and showGuideBubble(true)
                // sets it, so the guide is shown once.
                if (!HottelUtil.getPreference().getBooleanPreferences("show_nearby_guide")) {
                    guideStep = 1;
                    showGuideBubble(true);
                }
            } else {
                showRouteMarkers(origin, destination, hotelIndex);
            }
        }
    }

    /**
     * Only onPageSelected changes the map; the scroll callbacks record the direction of the drag
     * in the fields below.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        private int lastPosition;
        private int nextPage;
        private int fromPage;
        private boolean isForward;

        @Override
        public void onPageScrollStateChanged(int state) {
            int curItem = viewPager.getCurrentItem();

            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                lastPosition = -1;
                nextPage = curItem;
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (fromPage == curItem) {

                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Offset beyond half decides the direction: position 1 with offset 0.7 records a
            // forward move from 1 to 2, and offset 0.3 records from 2 to 1.
            if (positionOffset != 0 && lastPosition != position) {
                lastPosition = position;
                if (positionOffset > 0.5) {
                    fromPage = position;
                    nextPage = position + 1;
                    isForward = true;
                } else {
                    fromPage = position + 1;
                    nextPage = position;
                    isForward = false;
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The previous route is cleared before the selected hotel's route is drawn or fetched.
            googleMap.clear();

            Hotel2 hotel = ((HotelPagerAdapter)viewPager.getAdapter()).getItem(position);
            // A stored path is drawn straight away; otherwise a new fetch starts from
            // currentLocation with this page's index.
            if (hotel.getPathList() != null) {
                drawRoute(hotel.getPathList(), ((HotelPagerAdapter)viewPager.getAdapter()).getHotelDistance(position));
            } else {
                new RouteFetchTask().execute(currentLocation, toLatLng(hotel), position);
            }
        }
    };

    /**
     * Places the origin pin on the first point and the hotel pin on the last, draws the whole path
     * as a 20-pixel polyline, then animates the camera to fit the endpoints with padding.
     */
    private void drawRoute(ArrayList<LatLng> points, float distance) {
        addMarker(points.get(0), R.drawable.icon_nearby_pin_position);
        addMarker(points.get(points.size()-1), R.drawable.icon_nearby_pin);

        googleMap.addPolyline(new PolylineOptions()
            .width(20)
            .color(0xb3e74c3c)
            .addAll(points));

        // The bounds include only the two endpoints, not the intermediate route points.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(points.get(0));
        builder.include(points.get(points.size()-1));

        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(),
            getResources().getDimensionPixelSize(R.dimen.map_marker_cener_padding));
        googleMap.animateCamera(update);
    }

    /**
     * Fallback when no route is available: the two pins are placed and the camera zooms to the
     * hotel at 16.5.
     */
    private void showRouteMarkers(LatLng origin, LatLng destination, int pos) {
        View v = viewPager.findViewWithTag("pos" + pos);
        if (v != null && origin == null) {
            ((TextViewCustom)v.findViewById(R.id.textview_distance)).setText(R.string.nearby_result_fail);
            ((TextViewCustom)v.findViewById(R.id.textview_time_car)).setText(R.string.nearby_result_fail);
        }

        addMarker(origin, R.drawable.icon_nearby_pin_position);
        addMarker(destination, R.drawable.icon_nearby_pin);
        zoomTo(destination, 16.5f, true);
    }

    /**
     * Shows or hides the guide overlay with a scale-and-fade animation, doing nothing unless
     * guideStep is at least 1.
     */
    private void showGuideBubble(boolean state) {
        if (guideStep >= 1) {
            if (state) {
                layoutGuide.setVisibility(View.VISIBLE);
                layoutGuide.setClickable(true);
                layoutGuide.setOnClickListener(clickListener);
                TextView textBubble = (TextView)findViewById(R.id.text_bubble);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The bubble is centered at the bottom, raised by the guide margin plus 8 dp worth
                // of margin so it sits above the pager.
                layoutBubble.setBackgroundResource(R.drawable.bg_guide_center_down);
                params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.nearby_guide_margin_bottom) +
                    getResources().getDimensionPixelSize(R.dimen.margin_8);

                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                textBubble.setText(R.string.guide_message_05);

                layoutBubble.setLayoutParams(params);

                layoutBubble.setVisibility(View.VISIBLE);

                // Setting this preference keeps RouteFetchTask from showing the guide again.
                HottelUtil.getPreference().setPreferences("show_nearby_guide", true);
            } else {
                layoutGuide.setVisibility(View.GONE);
                layoutGuide.setClickable(false);
                layoutGuide.setOnClickListener(null);
            }

            Animation scale = null;
            Animation alpha = null;
            if (state) {
                alpha = new AlphaAnimation(0.0f, 1.0f);
                // The pivot is at horizontal center and bottom edge, so the bubble grows out of
                // its bottom center point.
                scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
            } else {
                alpha = new AlphaAnimation(1.0f, 0.0f);
                scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
            }

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(scale);
            animationSet.addAnimation(alpha);

            if (state) {
                animationSet.setInterpolator(new OvershootInterpolator());
            } else {
                animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
            }

            animationSet.setDuration(200);
            // fillAfter holds the final frame; the hide path also sets the bubble GONE when the
            // animation ends.
            animationSet.setFillAfter( true );

            layoutBubble.startAnimation(animationSet);

            if (!state) {
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        layoutBubble.setVisibility(View.GONE);
                        // Resetting guideStep here makes later showGuideBubble calls no-ops until
                        // RouteFetchTask sets it to 1 again.
                        guideStep = 0;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    private void stopLocationUpdates() {
        // Removes this activity as the listener, which is why only the first fix is handled.
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    /**
     * Returns the map's keys ordered by ascending value; the map itself is unchanged, and equal
     * values keep their key-set order because Collections.sort is stable.
     */
    public List sortByValue(final Map map) {
        List<String> list = new ArrayList();
        list.addAll(map.keySet());

        Collections.sort(list,new Comparator() {
            public int compare(Object o1,Object o2) {
                Object v1 = map.get(o1);
                Object v2 = map.get(o2);

                // Every value must be non-null and Comparable with the others, or the sort throws.
                return ((Comparable) v1).compareTo(v2);
            }
        });

        return list;

    }
}
