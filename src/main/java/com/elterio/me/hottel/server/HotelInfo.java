/*
 * Serves both directions through Gson: when parsed, all five fields come from JSON; when built
 * with the constructor for sending, only user key, hotel id and beacon location are set.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A hotel's beacon: read from the beacon service's info reply, and sent as the beacon call body.
 */
public class HotelInfo {
    /**
     * Written into the outgoing body but never read back, so it has no getter.
     */
    @SerializedName("user_key")
    @Expose
    private String userKey;

    @SerializedName("hotel_id")
    @Expose
    private String hotelId;

    @SerializedName("hotel_name")
    @Expose
    private String hotelName;

    @SerializedName("beacon_loc")
    @Expose
    private String beaconLoc;

    @SerializedName("desc")
    @Expose
    private String desc;

    /**
     * hotelName and desc stay null here, and the default Gson leaves null fields out of the
     * request body.
     */
    public HotelInfo(String userKey, String hotelId, String beaconLoc) {
        this.userKey = userKey;
        this.hotelId = hotelId;
        this.beaconLoc = beaconLoc;
    }

    public String getHotelId() {
        return hotelId;
    }

    public String getHotelName() {
        return hotelName;
    }

    public String getBeaconLoc() {
        return beaconLoc;
    }

    public String getDesc() {
        return desc;
    }
}
