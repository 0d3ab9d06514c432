/*
 * Holds an event banner and link, and decides whether to show it by comparing its timestamp with
 * the last check time stored in preferences.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elterio.me.hottel.HottelUtil;

import java.util.Calendar;

public class EventPopup {

    @SerializedName("banner_image")
    @Expose
    private String bannerImage;

    @SerializedName("link")
    @Expose
    private String eventLink;

    @SerializedName("ts")
    @Expose
    private long timestamp;

    public String getBannerImage() {
        return this.bannerImage;
    }

    public String getEventLink() {
        return this.eventLink;
    }

    /**
     * True only when the link is non-empty and the stored check time is below ts. For example, a
     * stored 1000 and a ts of 2000 give -1000, so it shows.
     */
    public boolean showPopup() {
        return eventLink != null && eventLink.length() > 0 ?
                (HottelUtil.getPreference().getLongPreferences("event_popup_check", 1413341666485L) - this.timestamp) < 0 : false;
    }

    /**
     * Stores the current time, so from then on only a popup whose ts is later than this moment
     * passes showPopup.
     */
    public void setShow() {
        HottelUtil.getPreference().setPreferences("event_popup_check", Calendar.getInstance().getTimeInMillis());
    }
}
