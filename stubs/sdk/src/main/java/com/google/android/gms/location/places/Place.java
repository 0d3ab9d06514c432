package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for a legacy Places place (see Places). */
public interface Place {
    LatLng getLatLng();
}
