/*
 * Holds a route point's total distance, total time and point type as read from JSON.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RouteProperties {

    @SerializedName("totalDistance")
    @Expose
    private long totalDistance;
    @SerializedName("totalTime")
    @Expose
    private long totalTime;
    @SerializedName("pointType")
    @Expose
    private String pointType;


    public long getTotalDistance() {
        return this.totalDistance;
    }

    public long getTotalTime() {
        return this.totalTime;
    }

    /**
     * A point counts as the start when its type is "S" in either case.
     */
    public boolean isStartPoint() {
        return this.pointType.equalsIgnoreCase("S");
    }

}
