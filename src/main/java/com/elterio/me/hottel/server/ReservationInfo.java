/*
 * Reads one reservation from a server reply: its id, hotel id, memo, a logo string, an integer
 * status under rocket keys, and a list of check-in and check-out timestamps.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ReservationInfo {
    @SerializedName("_id")
    @Expose
    private String purId;

    @SerializedName("hotel_id")
    @Expose
    private String hotelId;

    @SerializedName("memo")
    @Expose
    private String memo;

    @SerializedName("rocket_logo")
    @Expose
    private String rocketLogo;

    @SerializedName("rocket_status")
    @Expose
    private int rocketStatus;

    /**
     * Gson fills this from a JSON array of numbers. It is null when the key is missing, so check
     * before indexing.
     */
    @SerializedName("checkinout_ts")
    @Expose
    private ArrayList<Long> checkinoutTs;

    public ArrayList<Long> getCheckinout_TS() {
        return checkinoutTs;
    }

    public String getHotelId(){
        return hotelId;
    }

    public String getMemo(){
        return memo;
    }

    public String getPurId() {
        return purId;
    }

    public String getRocketLogo() {
        return rocketLogo;
    }

    public int getRocketStatus() {
        return rocketStatus;
    }


}
