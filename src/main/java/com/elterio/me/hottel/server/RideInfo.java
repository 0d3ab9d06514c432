/*
 * Holds a ride's duration, counted in seconds by the code, and a price list. It turns the duration
 * into text showing hours and minutes.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RideInfo {

    @SerializedName("times")
    @Expose
    private long times;

    @SerializedName("price")
    @Expose
    private ArrayList<Long> prices;

    private String timesText = null;

    public boolean enableUber() {
        return this.times > 0;
    }

    /**
     * Computed once and then cached. 5400 gives 1 hour and 30 minutes in the first format, 1500
     * gives 25 minutes in the second, and leftover seconds are dropped.
     */
    public String getTimes() {
        if (this.timesText == null) {
            int hour = (int) (this.times / (60 * 60));
            int minute = (int) (this.times % (60 * 60)) / 60;
            if (hour > 0) {
                this.timesText = String.format("%d시간 %d분", hour, minute);
            } else {
                this.timesText = String.format("%d분", minute);
            }
        }
        return timesText;
    }

    public ArrayList<Long> getPrice() {
        return this.prices;
    }
}
