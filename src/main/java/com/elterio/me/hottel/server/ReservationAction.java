/*
 * Gson fills it from a push's data; fields that don't belong to the given action stay null.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Action carried by a push: "open_hotel" with a hotel and check-in day, or "open_link" with a web
 * page.
 */
public class ReservationAction {
    @SerializedName("action")
    @Expose
    private String action;

    @SerializedName("hotel_id")
    @Expose
    private String hotelId;

    @SerializedName("checkin_date")
    @Expose
    private String checkinDate;

    @SerializedName("web_title")
    @Expose
    private String webLinkTitle;

    @SerializedName("web_url")
    @Expose
    private String webLinkUrl;

    /**
     * Returned as sent, with no check: an unknown or missing action comes back unchanged, null
     * included.
     */
    public String getAction() {
        return action;
    }

    public String getHotelId() {
        return hotelId;
    }

    /**
     * The day in "datenum" form.
     */
    public String getCheckinDate() {
        return checkinDate;
    }

    public String getWebLinkTitle() {
        return webLinkTitle;
    }

    public String getWebLinkUrl() {
        return webLinkUrl;
    }
}
