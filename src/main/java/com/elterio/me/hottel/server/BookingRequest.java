/*
 * Bundles the fields of a booking request so Gson writes each under the snake_case key given by
 * its @SerializedName. Every field is set once in the constructor, and the class has no getters.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BookingRequest {
    @SerializedName("user_key")
    @Expose
    private String userKey;

    @SerializedName("room_id")
    @Expose
    private String roomId;

    @SerializedName("card_id")
    @Expose
    private String cardId;

    @SerializedName("sign_data")
    @Expose
    private String signData;

    @SerializedName("rocket_setupid")
    @Expose
    private String rocketSetupId;

    @SerializedName("rocket_deviceid")
    @Expose
    private String rocketDeviceId;

    @SerializedName("use_promotion")
    @Expose
    private String usePromotion;

    @SerializedName("tomorrow")
    @Expose
    private String tomorrow;

    @SerializedName("ver")
    @Expose
    private String ver;

    /**
     * The argument order differs from the field order: tomorrow comes third, card_id fourth, and
     * pin is stored as signData under the sign_data key.
     */
    public BookingRequest(String user_key, String room_id, String tomorrow, String card_id, String pin, String use_promotion, String rocket_setupid, String rocket_deviceid, String ver) {
        this.userKey = user_key;
        this.roomId = room_id;
        this.cardId = card_id;
        this.signData = pin;
        this.rocketSetupId = rocket_setupid;
        this.rocketDeviceId = rocket_deviceid;
        // A null promotion or tomorrow value leaves that field at its default of null.
        if(use_promotion != null) this.usePromotion = use_promotion;
        if(tomorrow != null) this.tomorrow = tomorrow;
        this.ver = ver;
    }
}
