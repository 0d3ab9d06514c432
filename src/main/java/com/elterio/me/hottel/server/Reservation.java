/*
 * Describes one purchase as Gson reads it from JSON: hotel, address, buyer, price, status and
 * check-in times. It also tracks two client-side request pairs, requestUber with setUberResult and
 * requestTmap with setTmapRoute. The matching is- check turns true only after both calls of its
 * pair. isReservation compares the check-in day with a given day, and status codes decide
 * completion and whether the purchase memo is shown.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elterio.me.hottel.Logger2;

import java.util.ArrayList;
import java.util.Calendar;

public class Reservation {

    @Expose
    @SerializedName(value = "_id")
    private String id;

    @Expose
    @SerializedName(value = "hotel_id")
    private String hotelId;

    @Expose
    @SerializedName(value = "address")
    private String address;

    @Expose
    @SerializedName(value = "address_detail")
    private String addressDetail;

    @Expose
    @SerializedName(value = "hotel_checkinout")
    private String checkInOut;

    @Expose
    @SerializedName(value = "hotel_name")
    private String hotelName;

    @Expose
    @SerializedName(value = "geoloc")
    private ArrayList<Float> geolocation;

    @Expose
    @SerializedName(value = "hotel_phone")
    private String phoneNumber;

    @Expose
    @SerializedName(value = "is_uber")
    private int uberEnabled;

    @Expose
    @SerializedName(value = "is_washswat")
    private int washSwatEnabled;

    @Expose
    @SerializedName(value = "star")
    private int rating;

    @Expose
    @SerializedName(value = "pur_code")
    private String purchaseCode;

    @Expose
    @SerializedName(value = "pur_price")
    private long purchasePrice;

    @Expose
    @SerializedName(value = "pur_memo")
    private String purchaseMemo;

    @Expose
    @SerializedName(value = "pur_product")
    private String purchaseProduct;

    @Expose
    @SerializedName(value = "pur_type")
    private String purchaseType;

    @Expose
    @SerializedName(value = "pur_status")
    private int purchaseStatus;

    /**
     * Check-in time in epoch milliseconds, which isReservation loads into a Calendar.
     */
    @Expose
    @SerializedName(value = "checkin_ts")
    private long checkInDate;

    @Expose
    @SerializedName(value = "checkinout_ts")
    private ArrayList<Long> checkInOutDates;

    @Expose
    @SerializedName(value = "pur_ts")
    private long purchaseDate;

    @Expose
    @SerializedName(value = "horizon_image")
    private String horizonImage;

    @Expose
    @SerializedName(value = "main_image")
    private String mainImage;

    @Expose
    @SerializedName(value = "pur_name")
    private String userName;

    @Expose
    @SerializedName(value = "pur_phone")
    private String userPhone;

    @Expose
    @SerializedName(value = "rocket_checkin")
    private boolean rocketCheckin;

    @Expose
    @SerializedName(value = "review_id")
    private String reviewId;

    @Expose
    @SerializedName(value = "business_id")
    private String businessId;

    private String displayAddressCache;

    /**
     * Each requested flag is set by its request method and each ready flag by its setter; the
     * matching isRequest check needs both, in either order.
     */
    private boolean requestedUber;

    private boolean uberResultReady;

    private boolean requestedTmap;

    private boolean tmapRouteReady;

    private RideInfo uberResult;

    private RouteSummary2 tmapRoute;

    /**
     * Only is_uber exactly 1 enables this, and enableWashSwat applies the same rule to
     * is_washswat.
     */
    public boolean enableUber() {
        return uberEnabled == 1;
    }

    public boolean enableWashSwat() {
        return washSwatEnabled == 1;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressDetail() {
        return addressDetail;
    }

    public String getBusinessId() {
        return businessId;
    }

    public long getCheckInDate() {
        return checkInDate;
    }

    public String getCheckInOut() {
        return checkInOut;
    }

    public ArrayList<Long> getCheckInOutDate() {
        return checkInOutDates;
    }

    /**
     * Unlike Hotel2, it uses the full address rather than a shortened one, for example "A B C D /
     * 3F", built once and cached.
     */
    public String getDisplayAddress() {
        if (displayAddressCache == null) {
            displayAddressCache = address + " / " + addressDetail;
        }
        return displayAddressCache;
    }

    public ArrayList<Float> getGeolocation() {
        return geolocation;
    }

    public String getHorizonImage() {
        return horizonImage;
    }

    public String getHotelId() {
        return hotelId;
    }

    public String getHotelname() {
        return hotelName;
    }

    public String getId() {
        return id;
    }

    public String getMainImage() {
        return mainImage;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPurchaseCode() {
        return purchaseCode;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public String getPurchaseMeno() {
        return purchaseMemo;
    }

    public long getPurchasePrice() {
        return purchasePrice;
    }

    public int getPurchaseStatus() {
        return purchaseStatus;
    }

    public String getPurchaseproduct() {
        return purchaseProduct;
    }

    public int getRating() {
        return rating;
    }

    public String getReviewId() {
        return reviewId;
    }

    public RouteSummary2 getTmapRoute() {
        return tmapRoute;
    }

    public RideInfo getUberResult() {
        return uberResult;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhoneNumber() {
        return userPhone;
    }

    /**
     * False both for a missing number and for an empty string.
     */
    public boolean hasPhoneNumber() {
        return phoneNumber != null && phoneNumber.length() > 0;
    }

    public boolean isRequestTmap() {
        return requestedTmap && tmapRouteReady;
    }

    /**
     * A null passed to setUberResult still counts as ready; requestUber must also have been
     * called.
     */
    public boolean isRequestUber() {
        return requestedUber && uberResultReady;
    }

    /**
     * Truncates both the given day and the check-in time to midnight. It returns false only when
     * the check-in day is strictly earlier, so a same-day check-in still counts. For example,
     * given 23:00 on the 15th, a check-in at 01:00 on the 15th is true and one on the 14th is
     * false. The caller's Calendar is left set to midnight.
     */
    public boolean isReservation(Calendar today) {
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // This local shadows the field, so the stored time is read through this.checkInDate;
        // Calendar.getInstance uses the default time zone.
        Calendar checkInDate = Calendar.getInstance();
        checkInDate.setTimeInMillis(this.checkInDate);
        checkInDate.set(Calendar.HOUR_OF_DAY, 0);
        checkInDate.set(Calendar.MINUTE, 0);
        checkInDate.set(Calendar.SECOND, 0);
        checkInDate.set(Calendar.MILLISECOND, 0);

        if (checkInDate.before(today)) {
            Logger2.v(Logger2.LogLevel.U, "isReservation FALSE");
            return false;
        }

        Logger2.v(Logger2.LogLevel.U, "isReservation TRUE");
        return true;
    }

    /**
     * Complete only for the exact status 300; no other status value counts.
     */
    public boolean isReservationComplete() {
        return purchaseStatus == 300;
    }

    public boolean isRocketCheckin() {
        return rocketCheckin;
    }

    /**
     * Status 101 with pur_type "vbank", ignoring case.
     */
    public boolean isShowPurchaseMemo() {
        // With the literal on the left, a null pur_type gives false instead of throwing.
        return (purchaseStatus == 101) && "vbank".equalsIgnoreCase(purchaseType);
    }

    public void requestTmap() {
        requestedTmap = true;
    }

    public void requestUber() {
        requestedUber = true;
    }

    /**
     * Rating is the only JSON-read value with a setter, so this replaces the parsed star value in
     * this object.
     */
    public void setRating(int value) {
        rating = value;
    }

    /**
     * Marks the route as arrived before storing it; requestTmap must also have run for
     * isRequestTmap to become true.
     */
    public void setTmapRoute(RouteSummary2 route) {
        tmapRouteReady = true;
        tmapRoute = route;
    }

    /**
     * Marks the result as arrived even for a null argument; isRequestUber still also needs
     * requestUber.
     */
    public void setUberResult(RideInfo rideInfo) {
        uberResultReady = true;
        uberResult = rideInfo;
    }
}
