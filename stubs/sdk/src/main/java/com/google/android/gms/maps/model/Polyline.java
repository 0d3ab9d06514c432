package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for a Google Maps polyline (see LatLng). */
public final class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> owner;

    public Polyline(PolylineOptions options, List<Polyline> owner) {
        points = options.points;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
