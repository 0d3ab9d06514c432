/*
 * Shows a hotel on a map, gets the device position once through the fused location provider, and
 * asks a server for a car route from there to the hotel. onStart connects the location client, and
 * updates start only after both onConnected and onMapReady have run, because startLocationUpdates
 * does nothing without a map. The first fix stops updates and launches a RouteTask, whose result
 * fills the distance and time labels and caches the route points. The navi button then draws that
 * cached route or removes it, and a denied location permission leads through a dialog activity to
 * the app settings screen.
 */
package com.elterio.me.hottel.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.Logger2.LogLevel;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.RouteResponse;
import com.elterio.me.hottel.server.RouteSummary;
import com.elterio.me.hottel.server.RouteSegment;
import com.elterio.me.hottel.server.RoutePoint;
import com.elterio.me.hottel.server.LatLng2;
import com.elterio.me.hottel.util.PermissionHelper;
import com.elterio.me.hottel.widget.LoadingDialog;

import java.util.ArrayList;

import me.elterio.textviewcustom.TextViewCustom;

public class LocationActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback, LocationListener {
    /**
     * Replaced in setupLocationClient by a request with balanced power accuracy, which is the one
     * passed to requestLocationUpdates.
     */
    private LocationRequest locationRequest;
    private Toolbar toolbar;
    private GoogleMap map;
    private String hotelName;
    private TextView addressText;
    private LoadingDialog loadingDialog;
    private View naviDescLayer;
    private TextView naviText;
    private View naviButton;
    private GoogleApiClient apiClient = null;
    private LatLng hotelPosition;
    /**
     * Set only when the system says a rationale should be shown before asking;
     * onRequestPermissionsResult opens the settings dialog on denial only if this is true.
     */
    private boolean showRationale;
    /**
     * Request code for the DialogCommon launch; onActivityResult matches results against it.
     */
    private final int settingsRequestCode = 2005;
    /**
     * Holds only the most recently drawn line, so turning navigation off removes that one.
     */
    private Polyline routePolyline;

    /**
     * Stays null until the first location fix; while null, the navi button opens the system
     * location settings instead of routing.
     */
    private LatLng currentPosition = null;
    /**
     * Toggled by the navi button and passed into each new RouteTask, so a fetched route is drawn
     * only if navigation was on when the task started.
     */
    private boolean naviActive = false;
    /**
     * Route length in kilometres, kept so a cached route can be redrawn without another request.
     */
    private float routeDistance;
    /**
     * Empty means no route has been fetched yet, which makes the navi button request one; after a
     * fetch the first entry is the start and the last is the hotel.
     */
    private ArrayList<LatLng> routePoints = new ArrayList<LatLng>();

    /**
     * Fetches a route on a background thread and updates the views in onPostExecute on the UI
     * thread.
     */
    private class RouteTask extends AsyncTask<Object, Integer, RouteResponse> {
        private LatLng startPoint;
        private LatLng endPoint;
        /**
         * Fixed at construction, so toggling navigation while the request runs does not change
         * whether this result is drawn.
         */
        private boolean drawRoute;

        private RouteTask(boolean drawRoute) {
            this.drawRoute = drawRoute;
        }

        @Override
        protected RouteResponse doInBackground(Object[] param) {
            // execute must be given exactly two LatLng values, start then end; anything else fails
            // here with a cast or index exception.
            startPoint = (LatLng) param[0];
            endPoint = (LatLng) param[1];
            return new HottelServerApi().findNaverCarRoute(startPoint, 1, endPoint);
        }

        @Override
        protected void onPostExecute(RouteResponse result) {
            super.onPostExecute(result);
            // Closes the loading dialog the navi button opens when no position was known.
            if (loadingDialog != null) loadingDialog.dismiss();
            // On a null or error result only the two markers are placed; labels and the cached
            // points stay unchanged, so a later navi press requests again if none were cached.
            if (result != null) {
                if (result.error != null) {
                    showStartEndMarkers(startPoint, endPoint);
                } else {
                    RouteSummary routeSummary = result.getNaverSummaryResult();
                    // Integer division drops the remainder: a totalTime of 359 gives 5.
                    int minute = routeSummary.totalTime / 60;
                    int returnCode = routeSummary.returnCode;
                    // Casting before dividing keeps the fraction: 12345 becomes 12.345, which the
                    // format below shows as "12.3".
                    routeDistance = (float) routeSummary.totalDistance / 1000;
                    Logger2.v(LogLevel.U, "NAVIGATION returnCode CAR " + returnCode + ", time " + minute + ", distance " + routeDistance);

                    String result2 = String.format("%.1f", routeDistance);
                    TextViewCustom naviDistance = (TextViewCustom) findViewById(R.id.textview_distance);
                    naviDistance.setText(String.format(getString(R.string.total_distance), result2));

                    TextViewCustom naviTimeCar = (TextViewCustom) findViewById(R.id.textview_time_car);
                    naviTimeCar.setText(String.format(getString(R.string.eta_minutes), minute));

                    // A fresh list replaces the old cache; segments with no point list, null nodes
                    // and nodes without panorama coordinates are skipped.
                    routePoints = new ArrayList<LatLng>();
                    if (result.getNaverRouteResult() != null) {
                        for (RouteSegment segment : result.getNaverRouteResult()) {
                            if (segment.getNaverPointResult() != null) {
                                for (RoutePoint node : segment.getNaverPointResult()) {
                                    if (node != null) {
                                        LatLng2 p2 = node.getPanorama();
                                        if (p2 != null) {
                                            LatLng p = new LatLng(p2.lat, p2.lng);
                                            routePoints.add(p);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Adding the exact start and end makes the line meet both markers and
                    // guarantees at least two entries, which drawRoute reads as first and last
                    // even when the server returned no nodes.
                    routePoints.add(0, startPoint);
                    routePoints.add(routePoints.size(), endPoint);
                    if (drawRoute) drawRoute(routePoints, routeDistance);
                }
            } else {
                showStartEndMarkers(startPoint, endPoint);
            }
        }
    }

    @Override
    public void finish() {
        // Applies the exit animation on every way out, including the back icon, the declined
        // settings dialog and the restored-state path in onCreate.
        super.finish();
        overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // OK from the dialog opens this app's details settings so the permission can be granted by
        // hand; any other result closes the activity.
        if (requestCode == settingsRequestCode) {
            if (resultCode == RESULT_OK) {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger2.v(LogLevel.U, "onConnected ");
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance is closed straight away, so none of the fields below are set on that
        // path.
        if (savedInstanceState != null) {
            finish();
        } else {
            overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
            setContentView(R.layout.activity_location);

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            // setupLocationClient below rebuilds both the request and the client; its instances
            // are the ones onStart connects.
            locationRequest = LocationRequest.create();
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            toolbar = (Toolbar) findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            TextView tool_title = (TextView) findViewById(R.id.toolbar_title);
            tool_title.setText(R.string.hotel_location);

            Resources res = getResources();
            Drawable drawable = res.getDrawable(R.drawable.btn_back);
            toolbar.setNavigationIcon(drawable);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // Fixed coordinates are used when the caller supplies no position extras.
            Double latitude = getIntent().getDoubleExtra("hotel_latitude", 37.5651);
            Double longitude = getIntent().getDoubleExtra("hotel_longitude", 126.9895);
            hotelName = getIntent().getStringExtra("hotel_name");
            String address = getIntent().getStringExtra("hotel_address");

            addressText = (TextView) findViewById(R.id.textview_address);
            addressText.setText(address);

            naviButton = findViewById(R.id.button_navi);
            naviText = (TextView) findViewById(R.id.text_navi);

            View copyButton = findViewById(R.id.button_clip_address);
            copyButton.setOnClickListener(clickListener);

            naviDescLayer = findViewById(R.id.layer_navi_desc);
            // Hidden until onLocationChanged reveals it together with the navi button.
            naviDescLayer.setVisibility(View.GONE);

            hotelPosition = new LatLng(latitude, longitude);
            // Must run here so apiClient exists before onStart calls connect.
            setupLocationClient();
            // currentPosition is always null at this point, so the navi listener is attached.
            bindNaviClick();

            AnalyticsTracker.GA_screenTracker(this, String.format(getString(R.string.ga_hotel_map_info), hotelName));
        }
    }

    /**
     * Shared by the navi and copy-address buttons; the view id selects the action.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_navi:
                    // Turning on: with a known position, fetch a route if none is cached or else
                    // redraw the cache; with no position, show a loading dialog and open location
                    // settings, and the dialog is closed when a later RouteTask finishes.
                    if (!naviActive) {
                        naviActive = true;
                        naviText.setText(R.string.navi_off);
                        naviText.setTextColor(Color.WHITE);
                        naviButton.setBackgroundResource(R.drawable.selector_btn_border_fill_red);

                        if (currentPosition != null) {
                            if (routePoints.isEmpty()) {
                                new RouteTask(naviActive).execute(currentPosition, hotelPosition);
                            } else {
                                drawRoute(routePoints, routeDistance);
                            }
                        } else {
                            loadingDialog = new LoadingDialog(LocationActivity.this, true);
                            loadingDialog.show();
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    } else {
                        naviActive = false;
                        naviText.setText(R.string.navi_on);
                        naviText.setTextColor(getResources().getColor(R.color.hottel_color));
                        naviButton.setBackgroundResource(R.drawable.selector_btn_border);

                        // Only the line is removed; the markers stay, and the camera returns to
                        // the hotel at zoom 16.5.
                        if (routePolyline != null) routePolyline.remove();
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(hotelPosition, 16.5f));
                    }
                    break;

                case R.id.button_clip_address:
                    CharSequence address = addressText.getText();
                    // Devices below API 11 lack ClipData, so they use the older text-only
                    // clipboard.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(address);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", address);
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(LocationActivity.this, String.format(getResources().getString(R.string.toast_clip_address), hotelName), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Attaches the navi listener only while no position is known.
     */
    private void bindNaviClick() {
        if (currentPosition == null) {
            naviButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Opens DialogCommon with resolved strings; its answer comes back through onActivityResult
     * under requestCode.
     */
    private void showDialog(int titleId, int descId, int btnId, int requestCode, boolean oneButton) {
        Intent i = new Intent(LocationActivity.this, DialogCommon.class);
        i.putExtra("title", getResources().getString(titleId));
        String desc = getResources().getString(descId);
        i.putExtra("content", desc);
        i.putExtra("btn", getResources().getString(btnId));
        i.putExtra("oneBtn", oneButton);
        startActivityForResult(i, requestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger2.v(LogLevel.U, "onLocationChanged ");
        currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
        naviButton.setVisibility(View.VISIBLE);
        naviDescLayer.setVisibility(View.VISIBLE);
        stopLocationUpdates();
        new RouteTask(naviActive).execute(currentPosition, hotelPosition);
    }

    /**
     * When animated, the move takes 200 ms with no completion callback.
     */
    private void updateCamera(CameraPosition position, boolean animation) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(position);
        if (animation) {
            map.animateCamera(cameraUpdate, 200, null);
        } else {
            map.moveCamera(cameraUpdate);
        }
    }

    private void focusCamera(LatLng target, float zoom, boolean animation) {
        updateCamera(new CameraPosition.Builder().target(target).zoom(zoom).build(), animation);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(true);

        // Usually skipped, because location updates wait for the map; the position marker then
        // comes from drawRoute or showStartEndMarkers.
        if (currentPosition != null) addMarker(currentPosition, R.drawable.icon_nearby_pin_position);
        addMarker(hotelPosition, R.drawable.icon_nearby_pin);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(hotelPosition, 16.5f));
        // The client may have connected before the map was ready.
        if (apiClient != null && apiClient.isConnected()) startLocationUpdates();
    }

    /**
     * Needs map to be set; every caller runs after onMapReady, since location fixes and routes
     * only come once the map exists.
     */
    private void addMarker(LatLng position, int iconId) {
        MarkerOptions markerOptions = new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(iconId));
        map.addMarker(markerOptions);
    }

    /**
     * Fallback when no route is available: it places the markers and animates to the destination
     * at zoom 16.5, skipping a null start.
     */
    private void showStartEndMarkers(LatLng startPoint, LatLng endPoint) {
        if (startPoint != null) addMarker(startPoint, R.drawable.icon_nearby_pin_position);
        addMarker(endPoint, R.drawable.icon_nearby_pin);
        focusCamera(endPoint, 16.5f, true);
    }

    /**
     * Needs at least two points, with the start first and the hotel last, as RouteTask builds
     * them.
     */
    private void drawRoute(ArrayList<LatLng> routePoints, float distance) {
        addMarker(routePoints.get(0), R.drawable.icon_nearby_pin_position);
        addMarker(routePoints.get(routePoints.size() - 1), R.drawable.icon_nearby_pin);

        routePolyline = map.addPolyline(new PolylineOptions().width(20).color(0xB3E74C3C).addAll(routePoints));
        // The bounds include only the two endpoints, padded by a dimension resource, so parts of a
        // route that bend outside them can lie off-screen.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(routePoints.get(0));
        builder.include(routePoints.get(routePoints.size() - 1));
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDimensionPixelSize(R.dimen.map_marker_cener_padding));
        map.moveCamera(update);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * ACCESS_FINE_LOCATION 허가 결과에 따라 위치 업데이트를 시작하고, 거부 시 설정 안내 다이얼로그를 띄운다
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 1 is the request code startLocationUpdates uses.
        if (requestCode == 1) {
            if (PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
                startLocationUpdates();
            } else {
                if (showRationale) {
                    showDialog(R.string.dialog_title_gps_perm_setting, R.string.dialog_desc_gps_perm_setting,
                            R.string.dialog_btn_gps_perm_setting, settingsRequestCode, true);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A connection is made on every start; onConnected then requests updates, so coming back
        // to the activity can give a new fix and another route request.
        apiClient.connect();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting on stop also ends any pending location updates while the activity is
        // hidden.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * On API 23 and above a missing permission triggers a request answered in
     * onRequestPermissionsResult; with permission, or on older versions, updates start only if the
     * map is ready.
     */
    private void startLocationUpdates() {
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Both branches request the permission; they differ only in recording that a
                // rationale applied.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showRationale = true;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            } else if (map != null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        } else {
            if (map != null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        }
    }

    private void setupLocationClient() {
        Logger2.v(LogLevel.U, "requestLocation ");

        // A fastest interval of 16 ms lets fixes arrive as fast as the provider offers them, and
        // only the first is used.
        locationRequest = LocationRequest.create()
                .setFastestInterval(16)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    private void stopLocationUpdates() {
        // Detaches this activity as the listener so onLocationChanged runs once per request.
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }
}
