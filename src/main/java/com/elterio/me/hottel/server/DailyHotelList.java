/*
 * Receives a server reply listing hotels for two dates, today and tomorrow, each paired with its
 * date string. Gson fills the private fields from the snake_case keys. The getters return the
 * lists themselves, so a caller that changes a list changes this object.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DailyHotelList {
    @SerializedName("today_date")
    @Expose
    private String todayDate;
    @SerializedName("today_hotels")
    @Expose
    private ArrayList<Hotel2> todayHotels;
    @SerializedName("tomorrow_date")
    @Expose
    private String tomorrowDate;
    @SerializedName("tomorrow_hotels")
    @Expose
    private ArrayList<Hotel2> tomorrowHotels;

    public String getToday() {
        return todayDate;
    }

    public String getTomorrow() {
        return tomorrowDate;
    }

    public ArrayList<Hotel2> getTodayHotels() {
        return todayHotels;
    }

    public ArrayList<Hotel2> getTomorrowHotels() {
        return tomorrowHotels;
    }
}
