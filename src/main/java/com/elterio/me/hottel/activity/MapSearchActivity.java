/*
 * Shows hotels that have rooms available on a map, lets the user search for a place and pick stay
 * dates, and opens a hotel's detail screen. The map and the Play services client are set up
 * separately; a camera change with shouldFetchHotels set either filters the hotel data
 * HotelManager already holds, through HotelSearchTask, or first fetches that data from the server
 * with searchHotels. HotelSearchTask draws one price bubble per available hotel inside the visible
 * region and records each marker in markerHotelMap, which the marker click listener uses to open
 * or update the hotel card fragment. The search overlay, the keyboard sizing, the stored recent
 * places and the date picker result all lead back into the same camera-move and fetch path.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.ui.IconGenerator;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.PlaceSearchAdapter;
import com.elterio.me.hottel.callback.DataErrorListener;
import com.elterio.me.hottel.callback.ItemSelectedListener;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.data.RecentPlaceList;
import com.elterio.me.hottel.data.SearchPlace;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.CoinAmount;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.HomeData2;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.LocationRequest2;
import com.elterio.me.hottel.server.RoomStatus;
import com.elterio.me.hottel.util.PermissionHelper;
import com.elterio.me.hottel.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MapSearchActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback, DataErrorListener, ItemSelectedListener {
    private static final LogHub logger = LogHub.INSTANCE;
    /**
     * Null until onMapReady assigns it.
     */
    private GoogleMap googleMap;
    /**
     * Set when the system says a rationale should accompany the request; a later denial in
     * onRequestPermissionsResult then opens the settings dialog instead of doing nothing.
     */
    private boolean showPermissionRationale;
    private Toolbar toolbar;
    private AutoCompleteTextView searchInput;
    /**
     * Kept so initSearchViews can remove the watcher from its previous run before it adds a new
     * one.
     */
    private TextWatcher placeWatcher;

    private View searchBackground;

    /**
     * Pixel height given to the result list by adjustListHeight: the screen height minus the
     * keyboard, the toolbar and three margin_16 dimensions.
     */
    private int listHeight;
    /**
     * Makes the layout listener in onCreate resize the list only once, on the first pass that has
     * a keyboard height.
     */
    private boolean layoutAdjusted;
    /**
     * Pixel height of the soft keyboard, measured by the layout listener in onCreate; once it is
     * above 100 the listener stops measuring.
     */
    private int keyboardHeight;
    private RecyclerView resultList;
    private PlaceSearchAdapter resultAdapter;

    private View checkinLayout;
    private TextView checkinText;
    private CoinAmount paymentCoinAmount;
    private LocationRequest locationRequest;

    private GoogleApiClient googleApiClient;
    /**
     * Latest fused location fix, written by onLocationChanged.
     */
    private LatLng currentLatLng;
    /**
     * Point that the last search moved the camera to. It starts at a fixed default from HottelUtil
     * and is replaced by each chosen place. It is also where the location pin goes and what the
     * coordinate-search analytics event reports.
     */
    private LatLng centerLatLng;
    /**
     * Request code for the settings dialog opened from onRequestPermissionsResult;
     * onActivityResult matches on it.
     */
    private final int settingsRequestCode = 2005;
    /**
     * True while the place search overlay is open; onBackPressed and the overlay background check
     * it first.
     */
    private boolean searchVisible;
    /**
     * Button that re-runs the hotel filter for the region now on screen. It appears after camera
     * moves made by the user and is hidden whenever the markers are redrawn.
     */
    private View projectionButton;
    private View popupBackground;
    /**
     * Target padding of the last animatePadding call. It is stored at once, so the next animation
     * starts from that target and not from the padding shown mid-animation.
     */
    int paddingLeft = 0, paddingTop = 0, paddingRight = 0, paddingBottom = 0;
    /**
     * Hotels whose room status is AVAILABLE. HotelSearchTask.doInBackground rebuilds the list from
     * HotelManager's data; the main thread reads it to draw markers and to resolve hotel ids.
     */
    private ArrayList<Hotel2> availableHotels = new ArrayList<Hotel2>();
    /**
     * Maps each drawn price marker to its hotel. It is cleared together with the map before every
     * redraw, so it holds no keys for removed markers.
     */
    private HashMap<Marker, Hotel2> markerHotelMap = new HashMap<Marker, Hotel2>();
    /**
     * Map region captured before a hotel filter runs; HotelSearchTask draws only hotels inside its
     * bounds.
     */
    private VisibleRegion visibleRegion;
    /**
     * Description of the last chosen place, cleared by the projection button. It goes into the
     * detail screen's analytics extra and into the camera-move analytics event.
     */
    private String searchKeyword;
    private LoadingDialog waitingDialog;
    /**
     * Position and price text of the marker whose card was opened last. Both are used to find that
     * marker again and redraw it in the cold4cece colour once another marker is chosen or the card
     * closes.
     */
    private LatLng selectedMarkerPosition = null;
    private String selectedMarkerPrice = null;
    /**
     * True until location is first enabled while the map is ready; that first time, the search
     * overlay opens by itself.
     */
    private boolean needsInitialMove = true;

    private final String simpleHotelTag = "simpleHotelFragment";
    /**
     * The code treats mode != MODE_NONE as "a hotel card fragment is on screen"; MODE_HOTEL is the
     * only other value assigned.
     */
    private final int MODE_NONE = 0;
    private final int MODE_HOTEL = 2;
    private int mode = MODE_NONE;
    private final int detailHeightPx = 200;
    /**
     * Set before a camera move made by code, so that the next camera change fetches hotels; the
     * change listener clears it after one use.
     */
    private boolean shouldFetchHotels;

    /**
     * Request code that onActivityResult answers by resetting the stay to start today.
     */
    private final int DATE_CHANGE_REQUEST = 2006;
    private final int CALENDAR_REQUEST = 3003;
    private final int defaultStay = 3;
    /**
     * False before the first camera change and again right after a marker click, so the camera
     * moves caused by startup and by a marker click do not reveal the projection button.
     */
    private boolean showProjectionButton;
    /**
     * Set when a place is picked, so that the next marker redraw adds a pin at centerLatLng; it is
     * cleared once the pin is drawn.
     */
    private boolean showLocationPin;

    /**
     * Animates the projection button's vertical translation from its current value to the target
     * over 200 ms, using the nineoldandroids ValueAnimator and ViewHelper.
     */
    private void animateTranslationY(float to) {
        com.nineoldandroids.animation.ValueAnimator translationY = com.nineoldandroids.animation.ValueAnimator.ofFloat(com.nineoldandroids.view.ViewHelper.getTranslationY(projectionButton), to).setDuration(200L);
        translationY.setInterpolator(new AccelerateInterpolator());
        translationY.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                com.nineoldandroids.view.ViewHelper.setTranslationY(projectionButton, value);
            }
        });
        translationY.start();
    }

    @Override
    public void dataErrorListener(int errorCode) {
        // Error code 2 while a card is shown makes the screen show a toast and go back, which
        // closes the card unless the search overlay is open, since back closes the overlay first.
        // Any other code is ignored, and so is code 2 when no card is shown.
        if (errorCode == 2) {
            if (mode != MODE_NONE) {
                Toast.makeText(this, R.string.map_simplehotel_null_error, Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        }
    }

    /**
     * Resets the stay to start today and keeps the number of nights: with 2 nights and today the
     * 10th, check-in is the 10th and check-out the 12th. The preference store is created first if
     * it is missing.
     */
    @Override
    public void dateChangeListener() {
        super.dateChangeListener();
        if (HottelUtil.getPreference() == null) {
            HottelUtil.createPreference(this);
        }
        checkInDate = HottelUtil.getToday().getTime();
        Calendar calCheckOut = Calendar.getInstance();
        calCheckOut.setTime(checkInDate);
        calCheckOut.add(Calendar.DATE, stayNights);
        checkOutDate = calCheckOut.getTime();
        updateDateText();
    }

    @Override
    public void finish() {
        // Markers are cleared after super.finish, and the transition is overridden so the screen
        // fades and slides out to the left.
        super.finish();
        if (googleMap != null) {
            googleMap.clear();
        }
        overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
    }

    @Override
    public void itemSelectedListener(String hotelId) {
        // Linear scan of availableHotels, comparing ids without regard to case; a match opens the
        // detail screen with the current stay dates in reservation format.
        for (Hotel2 hotel : availableHotels) {
            if (hotelId.equalsIgnoreCase(hotel.getId())) {
                openHotelDetail(hotel.getId(), HottelUtil.getReservationFormat(checkInDate), HottelUtil.getReservationFormat(checkOutDate));
            }
        }
    }

    /**
     * Builds the detail intent. A search keyword, when there is one, is appended to the analytics
     * source label, and the dates and nights are passed along so the detail screen shows the same
     * stay.
     */
    private void openHotelDetail(String hotelId, String checkinDate, String checkoutDate) {
        Intent intent = new Intent(this, HotelDetailActivity.class);
        intent.putExtra("hotel_id", hotelId);
        if (searchKeyword != null && !searchKeyword.isEmpty()) {
            intent.putExtra("ga_from_type", "지역명검색_" + searchKeyword);
        } else {
            intent.putExtra("ga_from_type", "지역명검색");
        }
        intent.putExtra("ga_from_locate_detail", getString(R.string.hotel_product_impression_mapsubsearch));
        intent.putExtra("search_checkin_date", checkinDate);
        intent.putExtra("search_checkout_date", checkoutDate);
        intent.putExtra("search_stay", stayNights);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Three flows report here: the permission settings dialog, the calendar and the date
        // change. The loading dialog is recreated if it is missing, because the calendar branch
        // starts a fetch that shows it.
        if (waitingDialog == null) {
            waitingDialog = new LoadingDialog(this);
        }

        if (requestCode == settingsRequestCode) {
            // OK on the settings dialog opens this app's system settings page, where location can
            // be granted; any other result closes the map screen.
            if (resultCode == Activity.RESULT_OK) {
                //"OK"
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } else {
                //"Cancel"
                finish();
            }
        } else if (requestCode == CALENDAR_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Missing extras give 0. Any time below 1 counts as no selection, so the dates
                // stay as they were.
                long checkin = data.getLongExtra("user_checkin_date", 0);
                long checkout = data.getLongExtra("user_checkout_date", 0);
                int nights = data.getIntExtra("user_stay", 1);
                if (checkin < 1 || checkout < 1) {
                    return;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(checkin);
                checkInDate = cal.getTime();
                cal.setTimeInMillis(checkout);
                checkOutDate = cal.getTime();
                stayNights = nights;
                updateDateText();
                // HotelSearchTask needs a region once the server replies; if no camera change has
                // captured one yet, it is taken from the current projection.
                if (visibleRegion == null) {
                    visibleRegion = googleMap.getProjection().getVisibleRegion();
                }
                // Fetches from the server again, because the check-in date is part of the request,
                // and then filters the reply onto the map.
                searchHotels(true);
            }
        } else if (requestCode == DATE_CHANGE_REQUEST) {
            // Same reset as dateChangeListener: today plus the current number of nights.
            if (HottelUtil.getPreference() == null) {
                HottelUtil.createPreference(this);
            }
            checkInDate = HottelUtil.getToday().getTime();
            Calendar calCheckOut = Calendar.getInstance();
            calCheckOut.setTime(checkInDate);
            calCheckOut.add(Calendar.DATE, stayNights);
            checkOutDate = calCheckOut.getTime();
            updateDateText();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost layer first: the search overlay, then the hotel card, then the
        // screen itself.
        if (searchVisible) {
            setSearchView(false);
        } else if (mode != MODE_NONE) {
            hideHotelFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        logger.addLogEntry(this.getClass(), "MapSearchActivity onConnected");
        // A connected client starts the location setup; if the map is not ready yet, onMapReady
        // makes the same call later.
        enableMyLocation();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
        setContentView(R.layout.activity_map_search);

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady; the rest of the setup here does not wait
        // for it.
        mapFragment.getMapAsync(this);

        // Uses the default LocationRequest, with the interval and priority that
        // LocationRequest.create() gives.
        locationRequest = LocationRequest.create();
        // enableAutoManage binds the client to this activity's lifecycle under client id 0 and
        // sends unresolved connection failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(this.toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        searchInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);

        paymentCoinAmount = getIntent().getParcelableExtra("payment_coin_amount");
        String checkin = getIntent().getStringExtra("search_checkin_date");
        String checkout = getIntent().getStringExtra("search_checkout_date");
        // The dates arrive as reservation-format strings and are parsed into Date values; nights
        // default to 1 when the extra is missing.
        checkInDate = HottelUtil.getReservationDate(checkin);
        checkOutDate = HottelUtil.getReservationDate(checkout);
        stayNights = getIntent().getIntExtra("search_stay", 1);

        checkinLayout = findViewById(R.id.layout_checkin);
        findViewById(R.id.layout_checkindate).setOnClickListener(clickListener);
        checkinText = (TextView) findViewById(R.id.checkin_text);
        // Shows today as a placeholder; updateDateText below replaces it with the full date range.
        checkinText.setText(HottelUtil.getDateCheckinDetailFormat(HottelUtil.getToday().getTime()));

        popupBackground = findViewById(R.id.layout_popup_background);
        popupBackground.setOnClickListener(clickListener);

        waitingDialog = new LoadingDialog(this);
        updateDateText();
        initSearchViews();
        // Default camera centre until a place is chosen; onMapReady moves the camera there at zoom
        // 14.
        centerLatLng = new LatLng(HottelUtil.SEOUL_GANGNAM.latitude, HottelUtil.SEOUL_GANGNAM.longitude);

        projectionButton = findViewById(R.id.layout_projection);
        projectionButton.setOnClickListener(clickListener);

        AnalyticsTracker.GA_screenTracker(this, getString(R.string.ga_map_search));

        // Detects the soft keyboard by comparing the height of the window's visible frame with the
        // height of the root view.
        final View rootView = getWindow().getDecorView().getRootView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (keyboardHeight > 100) {
                            return; //this means keyboard is already shown
                        }
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);

                        // Example: a root 1920 pixels tall with a visible frame 1080 tall gives
                        // 840; minus a 63-pixel status bar that leaves 777, which is above 100, so
                        // keyboardHeight becomes 777.
                        int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                        if (resourceId > 0) {
                            heightDiff -= getResources().getDimensionPixelSize(resourceId);
                        }
                        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                            keyboardHeight = heightDiff;
                        }
                        // keyboardHeight is only set from a difference above 100, so a positive
                        // value means a keyboard has been measured; the list is resized a single
                        // time.
                        if (keyboardHeight > 0) {
                            logger.addLogEntry(MapSearchActivity.this.getClass(), "keybord Size: " + heightDiff);
                            if (!layoutAdjusted) {
                                adjustListHeight();
                            }
                            layoutAdjusted = true;
                        }
                    }
                });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the latest fix in currentLatLng.
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping the map outside a marker closes an open hotel card.
        if (mode != MODE_NONE) {
            hideHotelFragment();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        logger.addLogEntry(this.getClass(), "MapSearchActivity onMapReady");

        // Turns off rotation and the map toolbar and attaches the listeners. Then it moves the
        // camera to centerLatLng at zoom 14; because shouldFetchHotels is set before the camera
        // listener is attached, that first move triggers the first hotel fetch.
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        this.googleMap.setOnMyLocationButtonClickListener(this);
        this.googleMap.setOnMapClickListener(this);
        this.googleMap.setInfoWindowAdapter(new HotelInfoWindowAdapter());
        this.googleMap.setOnMarkerClickListener(markerClickListener);
        shouldFetchHotels = true;
        this.googleMap.setOnCameraChangeListener(cameraChangeListener);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 14));
        // The client may have connected before the map was ready.
        if (googleApiClient.isConnected()) enableMyLocation();
    }

    private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // With a fetch pending, the region now visible is captured. Cached hotel data is then
            // filtered in the background; if there is no data yet, the server is asked first. The
            // flag is cleared either way, so ordinary panning does not fetch again.
            if (shouldFetchHotels) {
                visibleRegion = googleMap.getProjection().getVisibleRegion();
                HotelManager hm = HotelManager.getInstance();
                boolean hotels = hm != null && hm.getHotel() != null;
                if (hotels) {
                    showWaitingDialog();
                    new HotelSearchTask().execute(HotelSearchTask.GET_HOTELS_CAMERA_MOVE);
                } else {
                    searchHotels(true);
                }
                shouldFetchHotels = false;
            }
            // The projection button appears on camera changes after the first, unless a marker
            // click has just cleared showProjectionButton. The flag is set again at the end, so
            // only the change directly after a marker click is skipped.
            if (showProjectionButton) {
                if (projectionButton.getVisibility() != View.VISIBLE) {
                    projectionButton.setVisibility(View.VISIBLE);
                }
            }
            showProjectionButton = true;
        }
    };

    /**
     * Two-step filter. doInBackground rebuilds availableHotels from HotelManager off the main
     * thread; onPostExecute redraws the map on the main thread. The type passed to execute only
     * decides which analytics event is sent.
     */
    private class HotelSearchTask extends AsyncTask<Integer, Void, Void> {
        /**
         * REQUEST_ONLY follows a server reply and sends no analytics event; CAMERA_MOVE reports
         * the search keyword; COORDINATE_SEARCH reports centerLatLng as "lat,lng".
         */
        public static final int GET_HOTELS_REQUEST_ONLY = 0;
        public static final int GET_HOTELS_CAMERA_MOVE = 1;
        public static final int GET_HOTELS_COORDINATE_SEARCH = 2;
        private int taskType;

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Any open card is closed first, while markerHotelMap still holds the old markers.
            if (mode != MODE_NONE) {
                hideHotelFragment();
            }
            // The map, the selection and the marker map are reset together, so markerHotelMap
            // never refers to markers that are gone.
            googleMap.clear();
            selectedMarkerPosition = null;
            selectedMarkerPrice = null;
            markerHotelMap.clear();
            projectionButton.setVisibility(View.INVISIBLE);
            boolean shown = false;

            if (availableHotels != null && !availableHotels.isEmpty()) {
                for (Hotel2 hotel : availableHotels) {
                    LatLng hotelLatLng = new LatLng(hotel.getLatitude(), hotel.getLongitude());
                    // Hotels outside the captured visibleRegion bounds get no marker.
                    if (visibleRegion.latLngBounds.contains(hotelLatLng)) {
                        shown = true;
                        // Bubble text comes from the hotel_price_unit format; each marker gets a
                        // new white IconGenerator with the normal bubble style.
                        String priceText = String.format(getString(R.string.hotel_price_unit), hotel.getPrice());
                        IconGenerator iconGen = new IconGenerator(MapSearchActivity.this);
                        iconGen.setColor(Color.WHITE);
                        iconGen.setTextAppearance(R.style.locate_map_bubble_normal);
                        addHotelMarker(iconGen, hotel, priceText, hotelLatLng);
                    }
                }

            }
            // A toast tells the user when no available hotel fell inside the region, and also when
            // the list is empty.
            if (!shown) {
                Toast.makeText(MapSearchActivity.this, R.string.toast_map_search_result_none, Toast.LENGTH_SHORT).show();
            }

            // The pin is added after the hotel markers and is not put in markerHotelMap, so
            // clicking it finds no hotel and only hides the projection button.
            if (showLocationPin) {
                addMarkerWithIcon(centerLatLng, R.drawable.icon_location_pin);
                showLocationPin = false;
            }

            // The analytics count below is the number of hotel markers drawn.
            logger.addLogEntry(MapSearchActivity.this.getClass(), "mMarkerMap.size() " + markerHotelMap.size());

            if (taskType == GET_HOTELS_COORDINATE_SEARCH) {
                String strCenter = centerLatLng.latitude + "," + centerLatLng.longitude;
                logger.addLogEntry(MapSearchActivity.this.getClass(), "strCenter " + strCenter);
                AnalyticsTracker.GA_eventTracker(MapSearchActivity.this, getString(R.string.ga_map_search),
                        "지역명검색", strCenter, AnalyticsTracker.GA_STRING_EMPTY, markerHotelMap.size());
            } else if (taskType == GET_HOTELS_CAMERA_MOVE) {
                logger.addLogEntry(MapSearchActivity.this.getClass(), "mSearchKeyword " + searchKeyword);
                AnalyticsTracker.GA_eventTracker(MapSearchActivity.this, getString(R.string.ga_map_search),
                        "지역명검색", searchKeyword, AnalyticsTracker.GA_STRING_EMPTY, markerHotelMap.size());
            }

            hideWaitingDialog();
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            // If HotelManager or its data is missing, availableHotels keeps its previous contents.
            // Otherwise only hotels whose room status is AVAILABLE are kept.
            taskType = integers[0];
            HotelManager hm = HotelManager.getInstance();
            HomeData2 data;
            if (hm != null) {
                data = hm.getHotel();
                if (data != null) {
                    availableHotels.clear();
                    for (Map.Entry<String, Hotel2> entry : data.getHotelSimpleMap().entrySet()) {
                        String hotelId = entry.getKey();
                        Hotel2 item = entry.getValue();
                        if (item.getRoomStatus() == RoomStatus.AVAILABLE) {
                            availableHotels.add(item);
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Plain marker from a drawable, used for the location pin and not tracked in markerHotelMap.
     */
    private void addMarkerWithIcon(LatLng markerLatLng, @DrawableRes int iconRes) {
        googleMap.addMarker(new MarkerOptions()
                .position(markerLatLng)
                .icon(BitmapDescriptorFactory.fromResource(iconRes)));
    }

    private void addHotelMarker(IconGenerator iconGen, Hotel2 item, CharSequence text, LatLng latLng) {
        // The bubble bitmap is anchored at the generator's anchor point, so the bubble's pointer
        // sits on the hotel position; the new marker is recorded against its hotel for click
        // lookup.
        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon(text)))
                .position(latLng)
                .anchor(iconGen.getAnchorU(), iconGen.getAnchorV());
        markerHotelMap.put(googleMap.addMarker(markerOptions), item);
    }

    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // A hotel marker click draws that marker in the selected style, draws the previously
            // selected marker in cold4cece, and shows or updates the card.
            showProjectionButton = false;
            projectionButton.setVisibility(View.INVISIBLE);
            Hotel2 clickedHotel = markerHotelMap.get(marker);
            if (clickedHotel != null) {
                String markerPrice = String.format(getString(R.string.hotel_price_unit), clickedHotel.getPrice());
                if (selectedMarkerPosition != null && selectedMarkerPrice != null) {
                    // The previous marker is found by position, so every marker at that same
                    // position is redrawn with the previous price text.
                    for (Map.Entry<Marker, Hotel2> entry : markerHotelMap.entrySet()) {
                        Marker selectedMarker = entry.getKey();
                        Hotel2 item = entry.getValue();
                        if (selectedMarker != null && selectedMarker.getPosition().equals(selectedMarkerPosition)) {
                            IconGenerator iconGen = new IconGenerator(MapSearchActivity.this);

                            iconGen.setColor(getResources().getColor(R.color.cold4cece));
                            iconGen.setTextAppearance(R.style.locate_map_bubble_selected);
                            selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon(selectedMarkerPrice)));
                        }
                    }
                }

                IconGenerator iconGen = new IconGenerator(MapSearchActivity.this);
                iconGen.setColor(getResources().getColor(R.color.hottel_color));
                iconGen.setTextAppearance(R.style.locate_map_bubble_selected);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon(markerPrice)));

                // With a card already shown, its content is swapped through selectHotel with the
                // hotel as JSON. Otherwise mode must be set before showHotelFragment, which acts
                // only in MODE_HOTEL, and the map gets bottom padding for the card.
                if (mode == MODE_HOTEL) {
                    HotelCardFragment fragment = (HotelCardFragment) getSupportFragmentManager().findFragmentByTag(simpleHotelTag);
                    fragment.selectHotel(HottelServerApi.getGson().toJson(clickedHotel));
                } else {
                    mode = MODE_HOTEL;
                    showHotelFragment(clickedHotel);
                    setMorePadding(true);
                }
                // Remembered so that the next click, or the card closing, can redraw this marker.
                selectedMarkerPosition = marker.getPosition();
                selectedMarkerPrice = markerPrice;
            }
            // Returning false keeps the map's default marker-click handling.
            return false;
        }
    };

    /**
     * Bottom padding equal to map_simple_hotel_height keeps the map's content and controls above
     * the card, and the projection button moves up by the same number of pixels. Hiding animates
     * both back to 0.
     */
    public void setMorePadding(boolean show) {
        int bottom;
        if (show) {
            bottom = getResources().getDimensionPixelSize(R.dimen.map_simple_hotel_height);
        } else {
            bottom = 0;
        }
        animatePadding(0, 0, 0, bottom);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);

        if (show) {
            animateTranslationY(0 - bottom);
        } else {
            animateTranslationY(0);
        }
    }

    /**
     * Animates the map padding by reposting itself every 16 ms (1000 / 60 in integer maths) until
     * 300 ms have passed. Each side is old + (new - old) * overshoot(t), with t = elapsed / 300.
     * Going from 0 to 500 bottom, at t = 0.5 the overshoot value is 1.125, which gives 562 pixels,
     * so the padding passes the target before coming back.
     */
    public void animatePadding(final int left, final int top, final int right, final int bottom) {
        final int animationLength = 300;

        final Handler h = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final Interpolator interp = new OvershootInterpolator();
        // The start values are the previous targets, read before the fields are overwritten with
        // the new ones.
        final int ol = paddingLeft;
        final int ot = paddingTop;
        final int or = paddingRight;
        final int ob = paddingBottom;
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        h.post(new Runnable() {

            @Override
            public void run() {
                long currentTime = SystemClock.uptimeMillis();
                long elapsed = currentTime - startTime;
                float t = (elapsed) / (float) animationLength;
                googleMap.setPadding(
                        (int) (ol + (left - ol) * interp.getInterpolation(t)),
                        (int) (ot + (top - ot) * interp.getInterpolation(t)),
                        (int) (or + (right - or) * interp.getInterpolation(t)),
                        (int) (ob + (bottom - ob) * interp.getInterpolation(t)));
                if (elapsed < animationLength) {
                    h.postDelayed(this, 1000 / 60);
                }
            }
        });
    }

    /**
     * Opens DialogCommon for a result; the button the user chose comes back to onActivityResult
     * under requestCode.
     */
    private void showDialog(int titleId, int contentId, int buttonId, int requestCode, boolean oneButton) {
        Intent dialogIntent = new Intent(this, DialogCommon.class);

        dialogIntent.putExtra("title", getResources().getString(titleId));
        dialogIntent.putExtra("content", getResources().getString(contentId));
        dialogIntent.putExtra("btn", getResources().getString(buttonId));
        dialogIntent.putExtra("oneBtn", oneButton);
        startActivityForResult(dialogIntent, requestCode);
    }

    private void enableMyLocation() {
        // On API 23 and above, fine location is checked at run time and requested with code 1 if
        // it is missing. Once it is granted, or below 23 where it is granted at install, and with
        // the map ready, the location layer and fused updates are turned on.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Both branches make the same request; the rationale branch also records a flag,
                // so that a later denial leads to the settings dialog.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Provide an additional rationale to the user. This would happen if the user denied the
                    // request previously, but didn't check the "Don't ask again" checkbox.
                    showPermissionRationale = true;
                    requestPermissions(
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                } else {
                    // Request the permission. The result will be received in onRequestPermissionResult().
                    requestPermissions(
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                }
            } else {
                // Permission already granted, enable the my location layer.
                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                    // On the first enable the search overlay opens through a synthetic tap after
                    // 150 ms. needsInitialMove is only cleared when the map is ready, so if it was
                    // not, the overlay opens on the later call from onMapReady.
                    if (needsInitialMove) {
                        // Opens the place search by simulating a tap on the search input
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                simulateTouch();
                            }
                        }, 150);
                    }
                    needsInitialMove = false;
                }
            }
        } else {
            // Permission already granted, enable the my location layer.
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                if (needsInitialMove) {
                    // Opens the place search by simulating a tap on the search input
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            simulateTouch();
                        }
                    }, 150);
                }
                needsInitialMove = false;
            }
        }
    }

    private void fetchPlaceById(String placeId) {
        // Does nothing for an empty id or a client that is not connected.
        if (TextUtils.isEmpty(placeId) || googleApiClient == null || !googleApiClient.isConnected()) {
            return;
        }
        Places.GeoDataApi
                .getPlaceById(googleApiClient, placeId)
                .setResultCallback(new ResultCallback<PlaceBuffer>() {
                    @Override
                    public void onResult(PlaceBuffer places) {
                        // On success the first place becomes the new centre and the search text
                        // and suggestions are cleared. The zoom-13 camera move, made with
                        // shouldFetchHotels set, then triggers the hotel filter through the camera
                        // change listener.
                        if (places.getStatus().isSuccess()) {
                            Place place = places.get(0);
                            searchInput.setText("");
                            resultAdapter.clear();
                            centerLatLng = place.getLatLng();
                            shouldFetchHotels = true;
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 13));
                        }
                        // The buffer is released whether or not the lookup succeeded.
                        places.release();
                    }
                });
    }

    /**
     * Hiding empties the text, which runs the watcher's empty-text branch and reloads the recent
     * and popular places into the list.
     */
    private void setSearchView(boolean show) {
        logger.addLogEntry(getClass(), "setSearchView " + show);
        View searchLayout = findViewById(R.id.layout_search);

        if (show) {
            setSearchFocus(true);
            searchVisible = true;
            searchLayout.setVisibility(View.VISIBLE);
            searchBackground.setBackgroundColor(getResources().getColor(R.color.guide_background));
            searchBackground.setVisibility(View.VISIBLE);
        } else {
            setSearchFocus(false);
            searchInput.clearFocus();
            searchInput.setText("");
            searchInput.setHint(R.string.place_search);
            searchVisible = false;
            searchLayout.setVisibility(View.GONE);
            searchBackground.setVisibility(View.GONE);
        }
    }

    private void setSearchFocus(boolean on) {
        // Switching focusability off makes the closed overlay's input refuse focus; taking focus
        // when it opens fires the focus listener that raises the keyboard.
        searchInput.setCursorVisible(on);
        searchInput.setFocusable(on);
        searchInput.setFocusableInTouchMode(on);
        if (on) {
            searchInput.requestFocus();
        }
    }

    private void simulateTouch() {
        // Dispatches a synthetic ACTION_UP at fixed coordinates to the search input; the touch
        // listener receives it and opens the overlay just as a real tap would.
        MotionEvent motionEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 50,
                MotionEvent.ACTION_UP,
                225,
                44,
                0
        );
        searchInput.dispatchTouchEvent(motionEvent);
    }

    /**
     * Posts the stay to the hotel list endpoint; requestCoordinate decides whether the reply is
     * filtered onto the map at once.
     */
    private void searchHotels(final boolean requestCoordinate) {
        showWaitingDialog();
        String userKey = HottelUtil.getPreference().getStringPreferences("user_key", "");
        // Without a check-in date, today is used and check-out is the next day. Calendar's lenient
        // DATE field rolls over, so 31 January plus one gives 1 February.
        if (checkInDate == null) {
            if (HottelUtil.getPreference() == null) {
                HottelUtil.createPreference(this);
            }
            checkInDate = HottelUtil.getToday().getTime();
            Calendar calCheckOut = Calendar.getInstance();
            calCheckOut.setTime(checkInDate);
            calCheckOut.set(Calendar.DATE, calCheckOut.get(Calendar.DATE) + 1);
            checkOutDate = calCheckOut.getTime();
        }
        // The request carries the user key and the formatted check-in date; its middle argument is
        // null.
        LocationRequest2 request = new LocationRequest2(userKey, null, HottelUtil.getReservationFormat(checkInDate));
        GsonRequest hotelRequest = new GsonRequest<HomeData2>(Request.Method.POST, HottelServerApi.getUrlHottelList(),
                HomeData2.class, null, null, HottelServerApi.getGson().toJson(request),
                new Response.Listener<HomeData2>() {
                    @Override
                    public void onResponse(HomeData2 response) {
                        hideWaitingDialog();
                        logger.addLogEntry(this.getClass(), "requestHotelVolley SUCCESS");
                        // The reply replaces the HotelManager instance, which later camera moves
                        // filter without a new request.
                        HotelManager.createInstance(MapSearchActivity.this, response);
                        if (requestCoordinate) {
                            new HotelSearchTask().execute(HotelSearchTask.GET_HOTELS_REQUEST_ONLY);
                        }
                        // Popular keywords are requested after each successful hotel fetch.
                        requestPopularKeywords();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideWaitingDialog();
                logger.addLogEntry(MapSearchActivity.this.getClass(), "hotelRequest VolleyError " + error.toString());
                Toast.makeText(MapSearchActivity.this, getString(R.string.error_network) + System.getProperty("line.separator") + error.toString(), Toast.LENGTH_SHORT).show();
            }
        });
        // Initial timeout 2500 ms, 2 retries and a backoff multiplier of 1. Volley adds timeout ×
        // multiplier on each retry, so the three attempts wait 2500, 5000 and 10000 ms.
        hotelRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1f));
        GlobalApplication.getInstance().addToRequestQueue(hotelRequest, HottelServerApi.getTagHottelList());
    }

    /**
     * Asks the Places API for predictions biased to the KOR bounds with no type filter, and turns
     * each one into a SearchPlace whose description is "primary:secondary".
     */
    private void fetchAutocomplete(String query) {
        LatLngBounds KOR = new LatLngBounds(new LatLng(32.994674, 125.393422), new LatLng(38.843829, 131.293081));
        AutocompleteFilter filter = new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_NONE).build();
        PendingResult<AutocompletePredictionBuffer> results = Places.GeoDataApi.getAutocompletePredictions(googleApiClient, query, KOR, filter);
        results.setResultCallback(new ResultCallback<AutocompletePredictionBuffer>() {
            @Override
            public void onResult(AutocompletePredictionBuffer predictions) {
                if (predictions != null) {
                    SearchPlace place;
                    ArrayList<SearchPlace> searchPlaces = new ArrayList<SearchPlace>();

                    if (predictions.getStatus().isSuccess()) {
                        for (AutocompletePrediction prediction : predictions) {
                            logger.addLogEntry(MapSearchActivity.this.getClass(), "Desc " + prediction.getDescription());
                            logger.addLogEntry(MapSearchActivity.this.getClass(), "PrimaryText " + prediction.getPrimaryText(null));
                            logger.addLogEntry(MapSearchActivity.this.getClass(), "FullText " + prediction.getFullText(null));
                            logger.addLogEntry(MapSearchActivity.this.getClass(), "SecondaryText " + prediction.getSecondaryText(null));
                            String description, primary, secondary;
                            primary = prediction.getPrimaryText(null).toString();
                            secondary = prediction.getSecondaryText(null).toString();
                            // The place_prefix_korea text is removed everywhere it occurs in the
                            // secondary text, since replaceAll treats it as a regular expression.
                            // Example: primary "A" with secondary "<prefix> B" becomes "A:B"; a
                            // secondary that is only the prefix leaves just "A".
                            if (secondary.startsWith(getString(R.string.place_prefix_korea))) {
                                secondary = secondary.replaceAll(getString(R.string.place_prefix_korea), "").trim();
                            }
                            if (!secondary.isEmpty()) {
                                description = primary + ":" + secondary;
                            } else {
                                description = primary;
                            }

                            place = new SearchPlace(prediction.getPlaceId(), description);
                            searchPlaces.add(place);
                        }
                    }
                    // An empty or failed result leaves the previous list on screen.
                    if (!searchPlaces.isEmpty()) {
                        resultAdapter.updateItemAll(searchPlaces);
                        resultAdapter.notifyDataSetChanged();
                    }
                    predictions.release();
                }
            }
        }, 60, TimeUnit.SECONDS);
    }

    /**
     * Example: heightPixels 1920, keyboard 777, toolbar 168 and margin_16 of 48 give 1920 - 777 -
     * 168 - 144 = 831 pixels, so the list ends above the keyboard.
     */
    private void adjustListHeight() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        ViewGroup.LayoutParams lp = resultList.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.listHeight = displaymetrics.heightPixels - keyboardHeight
                - getResources().getDimensionPixelSize(R.dimen.height_toolbar)
                - getResources().getDimensionPixelSize(R.dimen.margin_16)
                - getResources().getDimensionPixelSize(R.dimen.margin_16)
                - getResources().getDimensionPixelSize(R.dimen.margin_16);
        lp.height = listHeight;
        resultList.setLayoutParams(lp);
    }

    private void initSearchViews() {
        // Each run builds a new adapter filled from the stored recent places and HotelManager's
        // popular places; the touch listener runs this every time the overlay opens.
        resultAdapter = new PlaceSearchAdapter(this, clickListener);
        resultList = (RecyclerView) findViewById(R.id.recyclerview_result);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.setAdapter(resultAdapter);
        String json;
        // Recent places are stored as RecentPlaceList JSON under preference_list_place_search; a
        // null value means nothing is stored.
        json = HottelUtil.getPreference().getStringPreferences("preference_list_place_search", null);
        if (json != null) {
            RecentPlaceList list = HottelServerApi.getGson().fromJson(json, RecentPlaceList.class);
            if (list != null && list.getCompletePlaces() != null && !list.getCompletePlaces().isEmpty()) {
                resultAdapter.updateRecentItemAll(list.getCompletePlaces());
            }
        }
        HotelManager manager = HotelManager.getInstance();
        if (manager != null) {
            resultAdapter.updatePopularItemAll(manager.getPopularPlaceList());
        }
        resultAdapter.notifyDataSetChanged();

        // Each opening of the overlay runs this again: the watcher of the last run is replaced, not added to.
        searchInput.removeTextChangedListener(placeWatcher);
        searchInput.addTextChangedListener(placeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String json;
                // Typing queries the Places API only while the client is connected; an empty field
                // brings back the recent and popular places.
                if (s.length() > 0) {
                    if (googleApiClient.isConnected()) {
                        fetchAutocomplete(s.toString());
                    }
                } else {
                    json = HottelUtil.getPreference().getStringPreferences("preference_list_place_search", null);
                    if (json != null) {
                        RecentPlaceList list = HottelServerApi.getGson().fromJson(json, RecentPlaceList.class);
                        if (list != null && list.getCompletePlaces() != null && !list.getCompletePlaces().isEmpty()) {
                            resultAdapter.updateRecentItemAll(list.getCompletePlaces());
                        }
                    }
                    HotelManager manager = HotelManager.getInstance();
                    if (manager != null) {
                        resultAdapter.updatePopularItemAll(manager.getPopularPlaceList());
                    }
                    resultAdapter.notifyDataSetChanged();
                }
            }
        });

        // The dimmed background behind the overlay closes the overlay when tapped.
        searchBackground = findViewById(R.id.layout_search_background);
        searchBackground.setVisibility(View.GONE);
        searchBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchVisible) {
                    setSearchView(false);
                }
            }
        });

        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                logger.addLogEntry(MapSearchActivity.this.getClass(), "onTouch " + event.toString());
                if (!searchVisible) {
                    initSearchViews();
                    setSearchView(true);
                }
                // Returning false lets the text field handle the touch as usual after the overlay
                // has opened.
                return false;
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is shown 150 ms after focus is gained and hidden 50 ms after it is
                // lost, through runnables posted to a new Handler.
                if (v == searchInput) {
                    if (hasFocus) {
                        logger.addLogEntry(MapSearchActivity.this.getClass(), "onFocusChange showSoftInput");
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                            }
                        }, 150);
                    } else {
                        logger.addLogEntry(MapSearchActivity.this.getClass(), "onFocusChange hideSoftInputFromWindow");
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                            }
                        }, 50);
                    }
                }
            }
        });
    }

    /**
     * One listener serves the result rows, delete icons, delete-all header, date bar, projection
     * button and card background, told apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String json;
            switch (v.getId()) {
                case R.id.layout_body:
                    // Back runs first, closing the overlay and clearing the input, before the
                    // chosen row is handled.
                    onBackPressed();
                    // Rows carry their SearchPlace as the view tag. Choices that are not popular
                    // are saved to the recent list; popular ones are not.
                    SearchPlace item = (SearchPlace) v.getTag();
                    if (!item.getPopular()) {
                        json = HottelUtil.getPreference().getStringPreferences("preference_list_place_search", null);
                        if (json != null) {
                            RecentPlaceList list = HottelServerApi.getGson().fromJson(json, RecentPlaceList.class);
                            // An entry with the same description, compared without regard to case,
                            // is removed before the choice is added, so picking a place again does
                            // not duplicate it.
                            for (SearchPlace recent : list.getCompletePlaces()) {
                                if (item.getDescription().equalsIgnoreCase(recent.getDescription())) {
                                    list.getCompletePlaces().remove(recent);
                                    break;
                                }
                            }
                            item.setRecent(true);
                            list.addPlace(item);
                            // Keeps the first three stored entries: with five, indices 3 and 4 are
                            // dropped.
                            if (list.getCompletePlaces().size() > 3) {
                                list.getCompletePlaces().subList(3, list.getCompletePlaces().size()).clear();
                            }
                            HottelUtil.getPreference().setPreferences("preference_list_place_search", HottelServerApi.getGson().toJson(list));
                        } else {
                            item.setRecent(true);
                            ArrayList<SearchPlace> list = new ArrayList<SearchPlace>();
                            list.add(item);
                            HottelUtil.getPreference().setPreferences("preference_list_place_search", HottelServerApi.getGson().toJson(new RecentPlaceList(list)));
                        }
                    }
                    showLocationPin = true;
                    searchKeyword = item.getDescription();

                    // Autocomplete places are resolved by id. Entries with a geo location use
                    // index 1 as latitude and index 0 as longitude, and then take the same
                    // camera-move path.
                    if (item.getPlaceId() != null) {
                        fetchPlaceById(item.getPlaceId());
                    } else if (item.getGeoLocation() != null && item.getGeoLocation().size() > 1) {
                        searchInput.setText("");
                        resultAdapter.clear();
                        centerLatLng = new LatLng(item.getGeoLocation().get(1), item.getGeoLocation().get(0));
                        shouldFetchHotels = true;
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 13));
                    }
                    break;
                case R.id.icon_delete:
                    // Removes the row from the adapter and, matched by description, from the
                    // stored list.
                    SearchPlace indexedItem = (SearchPlace) v.getTag();
                    if (indexedItem != null) {
                        resultAdapter.removeRecentItem(indexedItem);
                        json = HottelUtil.getPreference().getStringPreferences("preference_list_place_search", null);
                        if (json != null) {
                            RecentPlaceList recentList = HottelServerApi.getGson().fromJson(json, RecentPlaceList.class);
                            if (indexedItem.getDescription() != null) {
                                recentList.deletePlace(indexedItem.getDescription());
                                HottelUtil.getPreference().setPreferences("preference_list_place_search", HottelServerApi.getGson().toJson(recentList));
                            }
                        }
                    }
                    break;
                case R.id.btn_header_delete_all:
                    resultAdapter.removeRecentItemAll();
                    HottelUtil.getPreference().setPreferences("preference_list_place_search", null);
                    break;
                case R.id.layout_checkindate:
                    Intent intent;
                    // The calendar opens with calendar_stay 1; its result arrives in
                    // onActivityResult as CALENDAR_REQUEST.
                    intent = new Intent(MapSearchActivity.this, CalendarV2Activity.class);
                    intent.putExtra("calendar_stay", 1);
                    startActivityForResult(intent, CALENDAR_REQUEST);
                    break;
                case R.id.layout_projection:
                    // Filters hotels for exactly what is on screen with no keyword, so the
                    // analytics event reports a coordinate search at centerLatLng.
                    visibleRegion = googleMap.getProjection().getVisibleRegion();
                    searchKeyword = "";
                    HotelManager hm = HotelManager.getInstance();
                    boolean hotels = hm != null && hm.getHotel() != null;
                    if (hotels) {
                        showWaitingDialog();
                        new HotelSearchTask().execute(HotelSearchTask.GET_HOTELS_COORDINATE_SEARCH);
                    } else {
                        searchHotels(true);
                    }
                    projectionButton.setVisibility(View.INVISIBLE);
                    break;
                // Tapping the popup background closes a shown card through onBackPressed.
                case R.id.layout_popup_background:
                    if (mode != MODE_NONE) {
                        onBackPressed();
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false keeps the map's default behaviour of moving the camera to the user's
        // location.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 matches enableMyLocation. A grant repeats the setup; a denial that
        // followed a rationale opens the one-button settings dialog.
        if (requestCode == 1) {
            if (PermissionHelper.isPermissionGranted(permissions, grantResults, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Enable the my location layer if the permission has been granted.
                enableMyLocation();
            } else {
                // Permission was denied.
                if (showPermissionRationale) {
                    showDialog(R.string.dialog_title_gps_perm_setting, R.string.dialog_desc_gps_perm_setting, R.string.dialog_btn_gps_perm_setting, settingsRequestCode, true);
                }
            }
        }
    }

    /**
     * Produces "check-in - check-out / nights", with the nights part from calendar_info_stay_text;
     * a missing check-in defaults to today.
     */
    private void updateDateText() {
        if (checkInDate == null) {
            if (HottelUtil.getPreference() == null) {
                HottelUtil.createPreference(this);
            }
            checkInDate = HottelUtil.getToday().getTime();
        }
        String selectedDateText = HottelUtil.getDateCheckinDetailFormat(checkInDate) + " - "
                + HottelUtil.getDateCheckinDetailFormat(checkOutDate);
        selectedDateText += " / " + String.format(getString(R.string.calendar_info_stay_text), stayNights);
        checkinText.setText(selectedDateText);
    }

    /**
     * Adds the card only when mode is already MODE_HOTEL. The hotel goes in as JSON under
     * hotel_body, and the tag lets later code find the fragment.
     */
    private void showHotelFragment(Hotel2 item) {
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction = null;
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        switch (mode) {
            case MODE_HOTEL:
                // The custom animations slide the card in and out for both the transaction and a
                // back-stack pop.
                fragmentTransaction.setCustomAnimations(R.anim.fragment_enter_slide, R.anim.fragment_exit_slide, R.anim.fragment_enter_slide, R.anim.fragment_exit_slide);

                HotelCardFragment fragment = new HotelCardFragment();
                Bundle hotelBundle = new Bundle();
                hotelBundle.putString("hotel_body", HottelServerApi.getGson().toJson(item));
                fragment.setArguments(hotelBundle);

                fragmentTransaction.add(R.id.layout_fragment, fragment, simpleHotelTag);
                fragmentTransaction.commit();
                break;
        }
    }

    /**
     * Removes the tagged card, animates the padding back to 0 and redraws the last selected marker
     * in cold4cece. mode returns to MODE_NONE only when a fragment with the tag was found.
     */
    private void hideHotelFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch (mode) {
            case MODE_HOTEL:
                fragmentTransaction.setCustomAnimations(R.anim.fragment_enter_slide, R.anim.fragment_exit_slide, R.anim.fragment_enter_slide, R.anim.fragment_exit_slide);
                Fragment lastAdded = fragmentManager.findFragmentByTag(simpleHotelTag);
                if (lastAdded != null) {
                    fragmentTransaction.remove(lastAdded);
                    fragmentTransaction.commit();
                    if (mode == MODE_HOTEL) {
                        setMorePadding(false);
                        if (selectedMarkerPosition != null && selectedMarkerPrice != null) {
                            for (Map.Entry<Marker, Hotel2> entry : markerHotelMap.entrySet()) {
                                Marker selectedMarker = entry.getKey();
                                Hotel2 item = entry.getValue();
                                if (selectedMarker != null && selectedMarker.getPosition().equals(selectedMarkerPosition)) {
                                    IconGenerator iconGen = new IconGenerator(this);
                                    iconGen.setColor(getResources().getColor(R.color.cold4cece));
                                    iconGen.setTextAppearance(R.style.locate_map_bubble_selected);
                                    selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon(selectedMarkerPrice)));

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
     * Shows the loading dialog unless it is already showing, so fetches that overlap share one
     * dialog.
     */
    private void showWaitingDialog() {
        logger.addLogEntry(getClass(), "showWaitingDialog");
        if (waitingDialog != null && !waitingDialog.isShowing()) {
            waitingDialog.show();
        }
    }

    /**
     * Dismisses the loading dialog. If none exists, one is created on the application context just
     * to be dismissed; each branch logs which case it met.
     */
    private void hideWaitingDialog() {
        logger.addLogEntry(getClass(), "cancelWaitingDialog");
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        } else if (waitingDialog == null) {
            logger.addLogEntry(getClass(), "cancelWaitingDialog weired");
            waitingDialog = new LoadingDialog(GlobalApplication.getInstance());
            waitingDialog.dismiss();
        } else {
            logger.addLogEntry(getClass(), "cancelWaitingDialog weired not showing");
            waitingDialog.dismiss();
        }
    }

    /**
     * Fetches popular place keywords and stores them in HotelManager; they appear the next time
     * the search list is built or its text is cleared. It uses the same retry policy as
     * searchHotels.
     */
    private void requestPopularKeywords() {
        GsonRequest<RecentPlaceList> request = new GsonRequest<RecentPlaceList>(Request.Method.GET, HottelServerApi.getUrlPlaceKeyword(),
                RecentPlaceList.class, null, null, null, new Response.Listener<RecentPlaceList>() {
            @Override
            public void onResponse(RecentPlaceList response) {
                logger.addLogEntry(this.getClass(), "requestLocKeywordVolley SUCCESS");
                if (response != null && response.getCompletePlaces() != null) {
                    HotelManager manager = HotelManager.getInstance();
                    if (manager != null) {
                        manager.setPopularPlaceList(response.getCompletePlaces());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the loading dialog is dismissed and a toast shows the network error
                // with Volley's message.
                hideWaitingDialog();
                logger.addLogEntry(MapSearchActivity.this.getClass(), "requestLocKeywordVolley VolleyError " + error.toString());
                Toast.makeText(MapSearchActivity.this, getString(R.string.error_network) + System.getProperty("line.separator") + error.toString(), Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1.f));
        GlobalApplication.getInstance().addToRequestQueue(request, HottelServerApi.getTagPlaceKeyword());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is recreated if it was lost while the screen was in the background.
        if (waitingDialog == null) {
            waitingDialog = new LoadingDialog(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop keeps the client connected only between
        // these two lifecycle calls.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Custom info windows for markers; the two views are inflated once and filled again for each
     * marker.
     */
    class HotelInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View customWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
        private final View customContents = getLayoutInflater().inflate(R.layout.custom_info_contents, null);

        /**
         * The title is red. A snippet longer than 12 characters gets characters 0 to 9 in magenta
         * and 12 onward in blue, leaving 10 and 11 in the default colour; a 20-character snippet
         * thus has 10 magenta and 8 blue. Shorter or missing snippets show as empty.
         */
        private void applyWindowText(Marker marker, View view) {
            String title = marker.getTitle();
            TextView titleUi = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                SpannableString titleText = new SpannableString(title);
                titleText.setSpan(new ForegroundColorSpan(Color.RED), 0, titleText.length(), 0);
                titleUi.setText(titleText);
            } else {
                titleUi.setText("");
            }
            String snippet = marker.getSnippet();
            TextView snippetUi = (TextView) view.findViewById(R.id.snippet);
            if (snippet != null && snippet.length() > 12) {
                SpannableString snippetText = new SpannableString(snippet);
                snippetText.setSpan(new ForegroundColorSpan(Color.MAGENTA), 0, 10, 0);
                snippetText.setSpan(new ForegroundColorSpan(Color.BLUE), 12, snippet.length(), 0);
                snippetUi.setText(snippetText);
            } else {
                snippetUi.setText("");
            }
        }

        @Override
        public View getInfoContents(Marker marker) {
            applyWindowText(marker, customContents);
            return customContents;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Because this returns a view, the map uses it for the whole window and does not call
            // getInfoContents.
            applyWindowText(marker, customWindow);
            return customWindow;
        }
    }

}
