/*
 * Builds a key status report that Gson serialises: the constructor sets status, purchase key,
 * device token and message, and the three setters optionally add beacon location, room number and
 * hotel id before sending.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Key status report: 210 beacon found, 220 door opened, 230 checked out.
 */
public class RocketPayload {
    @SerializedName("status")
    @Expose
    private int status;

    @SerializedName("pkey")
    @Expose
    private String purchaseKey;

    @SerializedName("device_token")
    @Expose
    private String deviceToken;

    @SerializedName("msg")
    @Expose
    private String message;

    @SerializedName("beacon_loc")
    @Expose
    private String beaconLoc;

    @SerializedName("room_number")
    @Expose
    private String roomNumber;

    @SerializedName("hotel_id")
    @Expose
    private String hotelId;

    public RocketPayload(int status, String purchaseKey, String deviceToken, String message) {
        this.status = status;
        this.purchaseKey = purchaseKey;
        this.deviceToken = deviceToken;
        this.message = message;
    }

    /**
     * Fields never set stay null and a default Gson leaves them out, so the report carries only
     * those that were set.
     */
    public void setBeaconLoc(String beaconLoc) {
        this.beaconLoc = beaconLoc;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public void setHotelId(String hotelId) {
        this.hotelId = hotelId;
    }
}
