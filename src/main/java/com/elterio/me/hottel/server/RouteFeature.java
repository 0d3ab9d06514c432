/*
 * Wraps one route feature and forwards the distance, the time and the start-point check to its
 * properties object, which must be present.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RouteFeature {

    @SerializedName("properties")
    @Expose
    private RouteProperties properties;

    public long getTotalDistance() {
        return this.properties.getTotalDistance();
    }

    public long getTotalTime() {
        return this.properties.getTotalTime();
    }

    public boolean isStartPoint() {
        return this.properties.isStartPoint();
    }
}
