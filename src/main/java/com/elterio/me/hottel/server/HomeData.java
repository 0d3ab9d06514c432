/*
 * Holds a reply combining user info, a list of reservation info, the last purchases and the
 * review-popup items, as Gson fills them from their JSON keys.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elterio.me.hottel.HottelUtil;

import java.util.ArrayList;

public class HomeData {

    //response

    @SerializedName("user_info")
    @Expose
    private UserInfo userInfo;

    @SerializedName("rocket_today")
    @Expose
    private ArrayList<ReservationInfo> rocketToday;

    @SerializedName("purchase_last")
    @Expose
    private ArrayList<Reservation> purchaseLast;

    @SerializedName("review_popup")
    @Expose
    private ArrayList<PurchaseItem> reviewPopup;


    public UserInfo getUserInformation() {
        return this.userInfo;
    }

    public ArrayList<ReservationInfo> getRocketTodayList() {
        return this.rocketToday;
    }

    /**
     * Looks only at the first last-purchase entry and asks it about HottelUtil.getToday(). A null
     * or empty list yields false.
     */
    public boolean hasHotelRoom() {
        return (this.purchaseLast != null && this.purchaseLast.size() > 0) ? this.purchaseLast.get(0).isReservation(HottelUtil.getToday()) : false;
    }

    public ArrayList<PurchaseItem> getReviewPopupList() {
        return this.reviewPopup;
    }
}
