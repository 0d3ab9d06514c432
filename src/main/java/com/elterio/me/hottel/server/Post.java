/*
 * Holds a post's tags, text, caption and a geolocation list of numbers as Gson reads them.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Post {

    @SerializedName("tags")
    @Expose
    private ArrayList<String> tags;

    @SerializedName("text")
    @Expose
    private String text;

    @SerializedName("caption")
    @Expose
    private String caption;

    @SerializedName("geoloc")
    @Expose
    private ArrayList<Double> geolocation;

    public ArrayList<String> getTag() {
        return this.tags;
    }

    public String getText() {
        return this.text;
    }

    public String getCaption() {
        return this.caption;
    }

    /**
     * Index 0 is read as longitude and index 1 as latitude, so [127.0, 37.5] gives 127.0 here. A
     * null list or one with fewer than two numbers gives 0.
     */
    public double getLongitude() {
        return (this.geolocation != null && this.geolocation.size() >= 2) ? this.geolocation.get(0).doubleValue() : 0;
    }

    public double getLatitude() {
        return (this.geolocation != null && this.geolocation.size() >= 2) ? this.geolocation.get(1).doubleValue() : 0;
    }
}
