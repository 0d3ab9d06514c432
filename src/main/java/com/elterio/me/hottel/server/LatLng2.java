/*
 * Holds one route point that Gson fills from "lat" and "lng"; both read 0.0 when absent.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A point of a route, in degrees.
 */
public class LatLng2 {
    @SerializedName("lat")
    @Expose
    public double lat;

    @SerializedName("lng")
    @Expose
    public double lng;
}
