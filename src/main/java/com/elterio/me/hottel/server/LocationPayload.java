/*
 * Wraps a latitude and longitude so that Gson writes them nested under a coords key, as in
 * {"coords":{"latitude":1.5,"longitude":2.5}}.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocationPayload {

    @SerializedName("coords")
    @Expose
    private GeoPoint coords;

    public LocationPayload(double latitude, double longitude) {
        coords = new GeoPoint(latitude, longitude);
    }
}
