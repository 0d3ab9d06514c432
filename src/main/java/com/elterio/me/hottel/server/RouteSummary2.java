/*
 * Summarises a route from its feature list. Distance and time are taken from the first feature
 * marked as the start, and each formatted result is cached once found.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RouteSummary2 {

    @SerializedName("features")
    @Expose
    private ArrayList<RouteFeature> features = null;

    private String totalDistanceText = null;

    private String totalTimeText = null;

    public String getTotalDistance() {
        if (this.totalDistanceText == null && this.features != null) {
            for (RouteFeature feature : this.features) {
                if (feature.isStartPoint()) {
                    // Distance is divided by 1000 and shown with one decimal, so 12345 gives "12.3
                    // Km". The decimal separator follows the default locale.
                    this.totalDistanceText = String.format("%.1f Km", feature.getTotalDistance() / 1000f);
                    break;
                }
            }
        }
        // Stays null when features is null or no start point exists, and the search then repeats
        // on the next call.
        return this.totalDistanceText;
    }

    public String getTotalTime() {
        if (this.totalTimeText == null && this.features != null) {
            for (RouteFeature feature : this.features) {
                if (feature.isStartPoint()) {
                    // Seconds are split into hours and minutes the same way as in RideInfo: 3900
                    // gives 1 hour and 5 minutes, while 300 gives 5 minutes alone.
                    int hour = (int) (feature.getTotalTime() / (60 * 60));
                    int minute = (int) (feature.getTotalTime() % (60 * 60)) / 60;
                    if (hour > 0) {
                        this.totalTimeText = String.format("%d시간 %d분", hour, minute);
                    } else {
                        this.totalTimeText = String.format("%d분", minute);
                    }
                    break;
                }
            }
        }
        return this.totalTimeText;
    }

}
