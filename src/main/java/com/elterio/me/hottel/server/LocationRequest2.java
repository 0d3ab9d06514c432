/*
 * Builds the hotel-list body in one of two forms, each leaving the other form's fields null so the
 * default Gson omits them.
 */
package com.elterio.me.hottel.server;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the hotel list request: the user, and either a category or the device's position, with
 * the check-in day as "datenum".
 */
public class LocationRequest2 {
    @SerializedName("user_key")
    @Expose
    private String userKey;

    @SerializedName("category")
    @Expose
    private String category;

    @SerializedName("location")
    @Expose
    private LocationPayload location;

    @SerializedName("datenum")
    @Expose
    private String datenum;

    /**
     * Category form: location and datenum stay null and are not sent.
     */
    public LocationRequest2(String userKey, String category) {
        this.userKey = userKey;
        this.category = category;
    }

    /**
     * A null location sends no position.
     */
    public LocationRequest2(String userKey, Location location, String datenum) {
        this.userKey = userKey;
        if (location != null) {
            // Only the two coordinates are copied, latitude first; accuracy, time and the rest of
            // the Location are dropped.
            this.location = new LocationPayload(location.getLatitude(), location.getLongitude());
        }
        this.datenum = datenum;
    }
}
