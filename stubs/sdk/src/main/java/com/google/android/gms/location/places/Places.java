package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the legacy Places API of Play services (served by no registry here; its service was
 * switched off): both APIs ride on the location client, and a look-up stays pending until a run
 * answers it through the callback the caller set (the newest look-up stands last in {@link #lookups}).
 */
public final class Places {
    /**
     * Both APIs are the location API object in this stub, while in Play services each is a
     * separate Api.
     */
    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = LocationServices.API;
    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API = LocationServices.API;
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
    public static final java.util.List<Pending<?>> lookups = new java.util.ArrayList<>();

    public static final class GeoDataApi {
        /**
         * All arguments are ignored here and nothing is sent, unlike the real API, which looks the
         * places up and later answers through the callback.
         */
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            return new Pending<>();
        }

        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                LatLngBounds bounds, AutocompleteFilter filter) {
            return new Pending<>();
        }
    }

    /** A look-up nobody answers here: the callback is kept for the run that supplies the answer. */
    public static final class Pending<R extends com.google.android.gms.common.api.Result> extends PendingResult<R> {
        public ResultCallback<? super R> callback;

        Pending() {
            lookups.add(this);
        }

        @Override
        public R await() {
            return null;
        }

        @Override
        public R await(long time, TimeUnit unit) {
            return null;
        }

        /**
         * Cancelling does nothing and isCanceled stays false, unlike the real pending result.
         */
        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            this.callback = callback;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            this.callback = callback;
        }
    }

}
