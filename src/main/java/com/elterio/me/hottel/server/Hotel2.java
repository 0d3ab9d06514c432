/*
 * Represents one hotel as Gson builds it from JSON, plus values without a JSON key that are set
 * through setters: distance, travel times, a map path, card flags and rocket-sample data. Derived
 * display strings (short address, display address, price) are computed on the first request and
 * cached in fields, so later reads return the same string. The geolocation pair is stored
 * longitude first and latitude second. Both coordinate getters return 0 when the pair is missing
 * or has fewer than two entries.
 */
package com.elterio.me.hottel.server;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elterio.me.hottel.HottelUtil;

import java.util.ArrayList;

public class Hotel2 {

    @Expose
    @SerializedName(value = "_id")
    private String id;

    @Expose
    @SerializedName(value = "address")
    private String address;

    @Expose
    @SerializedName(value = "address_detail")
    private String addressDetail;

    @Expose
    @SerializedName(value = "checkinout")
    private String checkInOut;

    @Expose
    @SerializedName(value = "code")
    private String code;

    /**
     * Read as [longitude, latitude]: getLongitude takes index 0 and getLatitude takes index 1.
     */
    @Expose
    @SerializedName(value = "geoloc")
    private ArrayList<Double> geolocation;

    @Expose
    @SerializedName(value = "tags_memo")
    private ArrayList<String> tagMemos;

    @Expose
    @SerializedName(value = "tags")
    private ArrayList<String> tags;

    @Expose
    @SerializedName(value = "tagicons")
    private ArrayList<MenuEntry> tagIcons;

    @Expose
    @SerializedName(value = "hotel_category")
    private int hotelCategory;

    @Expose
    @SerializedName(value = "horizon_image")
    private String horizonImage;

    @Expose
    @SerializedName(value = "main_image")
    private String mainImage;

    @Expose
    @SerializedName(value = "hotel_intro")
    private String information;

    @Expose
    @SerializedName(value = "intro")
    private String hotelInformation;

    @Expose
    @SerializedName(value = "intro_video")
    private String videoUrl;

    @Expose
    @SerializedName(value = "message")
    private String message;

    @Expose
    @SerializedName(value = "name")
    private String name;

    @Expose
    @SerializedName(value = "lowest")
    private long lowestPrice;

    @Expose
    @SerializedName(value = "lowest_original")
    private long priceOriginal;

    @Expose
    @SerializedName(value = "lowest_percent")
    private long discountRatio;

    @Expose
    @SerializedName(value = "is_uber")
    private int uberEnabled;

    /**
     * Boxed, so an absent key stays null, which getRoomStatus treats as a case of its own.
     */
    @Expose
    @SerializedName(value = "is_soldout")
    private Integer soldOut;

    @Expose
    @SerializedName(value = "review")
    private ReviewItem hottelReview;

    @Expose
    @SerializedName(value = "street_view")
    private EmptyRecord streetView;

    @Expose
    @SerializedName(value = "intro_images")
    private ArrayList<String> imageList;

    @Expose
    @SerializedName(value = "new_intro_images")
    private ArrayList<IntroImage> introImages;

    @Expose
    @SerializedName(value = "rocket_checkin")
    private boolean rocketCheckin;

    @Expose
    @SerializedName(value = "review_score")
    private ReviewSummary reviewScore;

    private boolean locateCard;

    private boolean moreCard;

    private boolean conciergeCard;

    private ArrayList<LatLng> pathList;

    private float distance;

    private int etaByWalk;

    private int etaByCar;

    private String simpleAddressCache;

    private String displayAddressCache;

    private String priceCache;

    private String coinPriceCache;

    private boolean rocketSample;

    private String rocketSampleUrl;

    public String getAddress() {
        return address;
    }

    public String getAddressDetail() {
        return addressDetail;
    }

    public String getCheckInOut() {
        return checkInOut;
    }

    public String getCode() {
        return code;
    }

    public String getCoinPrice() {
        return coinPriceCache;
    }

    public boolean getConciergeCard() {
        return conciergeCard;
    }

    /**
     * Uses the server's ratio unless it is 0, in which case it derives one from the two prices and
     * stores it. For example, 70000 over 100000 times 100 is 70, giving 30; 66666 over 100000
     * gives 66.666, which is cut to 66, giving 34. A derived value of 0 is recomputed on every
     * call.
     */
    public long getDiscountRatio() {
        if (discountRatio == 0) {
            discountRatio = 100 - (long)((float) lowestPrice / priceOriginal * 100f);
        }
        return discountRatio;
    }

    /**
     * Joins the shortened address from getSimpleAddress and the detail with " / ", for example "A
     * B / 3F", and caches the result on the first call.
     */
    public String getDisplayAddress() {
        if (displayAddressCache == null) {
            displayAddressCache = getSimpleAddress() + " / " + addressDetail;
        }
        return displayAddressCache;
    }

    public float getDistance() {
        return distance;
    }

    public int getETAbyCar() {
        return etaByCar;
    }

    public int getETAbyWalk() {
        return etaByWalk;
    }

    public String getHorizonImage() {
        return horizonImage;
    }

    public int getHotelCategory() {
        return hotelCategory;
    }

    public ArrayList<IntroImage> getHotelImageList() {
        return introImages;
    }

    public String getHotelInformation() {
        return hotelInformation;
    }

    public String getId() {
        return id;
    }

    public ReviewItem getHottelReview() {
        return hottelReview;
    }

    public ArrayList<String> getImageList() {
        return imageList;
    }

    public String getInformation() {
        return information;
    }

    public double getLatitude() {
        if (geolocation != null && geolocation.size() >= 2) {
            return geolocation.get(1);
        }
        return 0d;
    }

    public boolean getLocateCard() {
        return locateCard;
    }

    public double getLongitude() {
        if (geolocation != null && geolocation.size() >= 2) {
            return geolocation.get(0);
        }
        return 0d;
    }

    public String getMainImage() {
        return mainImage;
    }

    public String getMessage() {
        return message;
    }

    public boolean getMoreCard() {
        return moreCard;
    }

    public String getName() {
        return name;
    }

    public ArrayList<LatLng> getPathList() {
        return pathList;
    }

    /**
     * Formats lowestPrice through HottelUtil.convertCurrency on the first call, then keeps
     * returning the cached string.
     */
    public String getPrice() {
        if (priceCache == null) {
            priceCache = HottelUtil.convertCurrency(lowestPrice);
        }
        return priceCache;
    }

    public long getPriceOriginal() {
        return priceOriginal;
    }

    public ReviewSummary getReviewScore() {
        return reviewScore;
    }

    public String getRocketSampleUrl() {
        return rocketSampleUrl;
    }

    /**
     * No is_soldout key gives VACANCY, the value 1 gives SOLDOUT, and any other number, including
     * 0, gives AVAILABLE.
     */
    public RoomStatus getRoomStatus() {
        if (soldOut == null) {
            return RoomStatus.VACANCY;
        }

        return (soldOut == 1) ? RoomStatus.SOLDOUT : RoomStatus.AVAILABLE;
    }

    /**
     * Splits the address on single spaces and keeps only the first two pieces when there are more
     * than three. For example, "A B C D" becomes "A B", while "A B C" is kept whole. The result is
     * cached after the first call.
     */
    public String getSimpleAddress() {
        if (simpleAddressCache == null) {
            String[] tokens = address.split(" ");
            if (tokens.length > 3) {
                simpleAddressCache = tokens[0] + " " + tokens[1];
            } else {
                simpleAddressCache = address;
            }
        }
        return simpleAddressCache;
    }

    public ArrayList<MenuEntry> getTagIconsList() {
        return tagIcons;
    }


    public ArrayList<String> getTagMemoList() {
        return tagMemos;
    }

    public ArrayList<String> getTagsList() {
        return tags;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * True whenever a street_view object was present after parsing; its contents are not examined.
     */
    public boolean hasStreetView() {
        return streetView != null;
    }

    public boolean isRocketCheckin() {
        return rocketCheckin;
    }

    public boolean isRocketSample() {
        return rocketSample;
    }

    /**
     * Only the exact value 1 counts as enabled; 0 or any other number does not.
     */
    public boolean isUber() {
        return uberEnabled == 1;
    }

    /**
     * Unlike the cached getters, this recomputes on every call. The coin amount converts
     * lowestPrice into a coin price, which is formatted and stored for getCoinPrice. Until this
     * method runs, getCoinPrice returns null.
     */
    public void setCoinPrice(CoinAmount coinAmount) {
        coinPriceCache = HottelUtil.convertCurrency(coinAmount.calculatePrice(lowestPrice));
    }

    public void setConciergeCard(boolean b) {
        this.conciergeCard = b;
    }

    public void setDistance(float f) {
        distance = f;
    }

    public void setETAbyCar(int t) {
        etaByCar = t;
    }

    public void setETAbyWalk(int t) {
        etaByWalk = t;
    }

    public void setLocateCard(boolean b) {
        this.locateCard = b;
    }

    public void setMoreCard(boolean b) {
        this.moreCard = b;
    }

    public void setPathList(ArrayList<LatLng> list) {
        pathList = list;
    }

    public void setRocketSample(boolean b) {
        rocketSample = b;
    }

    public void setRocketSampleUrl(String value) {
        rocketSampleUrl = value;
    }
}
