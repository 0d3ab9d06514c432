/*
 * One segment of a route. Gson fills its points list, which callers reach through
 * getNaverPointResult to read each RoutePoint.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RouteSegment {
    @SerializedName("points")
    @Expose
    private ArrayList<RoutePoint> points;

    public ArrayList<RoutePoint> getNaverPointResult() {
        return points;
    }
}
