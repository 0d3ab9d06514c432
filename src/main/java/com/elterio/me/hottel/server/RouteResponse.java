/*
 * Gson maps the JSON keys error, summary and route onto these fields. Readers take the totals from
 * the summary, and the points by walking each segment and then each segment's points.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A car route: an error text, or the summary and the segments of the path.
 */
public class RouteResponse {
    /**
     * Public and read directly, unlike summary and route, which are reached only through the
     * getters below.
     */
    @SerializedName("error")
    @Expose
    public String error;

    @SerializedName("summary")
    @Expose
    private RouteSummary summary;

    @SerializedName("route")
    @Expose
    private ArrayList<RouteSegment> route;

    public RouteSummary getNaverSummaryResult() {
        return summary;
    }

    public ArrayList<RouteSegment> getNaverRouteResult() {
        return route;
    }
}
