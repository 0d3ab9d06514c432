/*
 * Describes one past purchase read by Gson: its key, hotel id and name, room name, and long
 * timestamps for purchase and checkout.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PurchaseItem {
    @SerializedName("pkey")
    @Expose
    private String pkey;

    @SerializedName("hotel_id")
    @Expose
    private String hotelId;

    @SerializedName("hotel_name")
    @Expose
    private String hotelName;

    @SerializedName("room_name")
    @Expose
    private String roomName;

    /**
     * Both timestamps stay 0 when the reply omits ts or checkout_ts, since they are primitive
     * longs.
     */
    @SerializedName("ts")
    @Expose
    private long purchaseTs;

    @SerializedName("checkout_ts")
    @Expose
    private long checkoutTs;

    public long getCheckout_TS() {
        return checkoutTs;
    }

    public String getHotelId() {
        return hotelId;
    }

    public String getHotelName() {
        return hotelName;
    }

    public long getPurchase_ts() {
        return purchaseTs;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getpKey() {
        return pkey;
    }

}
