/*
 * Gson fills these public int fields from the summary object. A key absent from the JSON leaves
 * its field at the int default of 0.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Totals of a car route: seconds and metres.
 */
public class RouteSummary {
    @SerializedName("totalTime")
    @Expose
    public int totalTime;

    @SerializedName("totalDistance")
    @Expose
    public int totalDistance;

    @SerializedName("returnCode")
    @Expose
    public int returnCode;
}
