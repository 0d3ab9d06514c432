package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for a Google Maps polyline (see LatLng). */
public final class Polyline {
    private final List<LatLng> points;

    public Polyline(PolylineOptions options) {
        points = options.points;
    }
}
