/*
 * One stretch point of a route, holding only its panorama position as a LatLng2 that Gson fills
 * in.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RoutePoint {
    @SerializedName("panorama")
    @Expose
    private LatLng2 panorama;

    public LatLng2 getPanorama() {
        return panorama;
    }
}
