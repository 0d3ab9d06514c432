/*
 * Holds one hotel's listing data together with the room, payment method, charge and coin amounts
 * chosen for it. Each field is mapped to a JSON key through Gson's @SerializedName and marked
 * @Expose, so a Gson instance that skips unexposed fields still reads and writes them. The
 * constructor fills the listing fields and sets purchaseHotel to true. The method, room, charge
 * and coin fields stay at their defaults (null or 0) until the matching setters run, so callers
 * must set them before reading them back.
 */
package com.elterio.me.hottel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Hotel {

    /**
     * Public and not assigned by the constructor, so it stays null unless code sets it directly or
     * Gson fills it while deserializing.
     */
    @SerializedName("pkey")
    @Expose
    public String PKey;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("impression")
    @Expose
    private String impression;
    @SerializedName("hotel_category")
    @Expose
    private String hotelCategory;
    @SerializedName("search_tag")
    @Expose
    private String searchTag;
    /**
     * The JSON key "category" is bound to this boolean, which is separate from the
     * "hotel_category" string in hotelCategory.
     */
    @SerializedName("category")
    @Expose
    private boolean purchaseHotel;

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("lowestPrice")
    @Expose
    private long lowestPrice;
    @SerializedName("lowestDiscountRatio")
    @Expose
    private long lowestDiscountRatio;
    @SerializedName("method")
    @Expose
    private String method;
    @SerializedName("roomName")
    @Expose
    private String roomName;
    @SerializedName("roomPrice")
    @Expose
    private long roomPrice;
    @SerializedName("charge")
    @Expose
    private long charge;
    @SerializedName("coin")
    @Expose
    private long coin;
    @SerializedName("coin_ratio")
    @Expose
    private long coin_ratio;

    /**
     * The hotelId argument becomes id, and purchaseHotel is always set to true here whatever the
     * other arguments are.
     */
    public Hotel(String type, String impression, String hotel_category, String search_tag,
                 String hotelId, String name, String address, long lowestPrice, long lowestDiscountRatio) {
        this.type = type;
        this.impression = impression;
        this.hotelCategory = hotel_category;
        this.searchTag = search_tag;
        this.purchaseHotel = true;

        this.id = hotelId;
        this.name = name;
        this.address = address;
        this.lowestPrice = lowestPrice;
        this.lowestDiscountRatio = lowestDiscountRatio;
    }

    public String getAddress() {
        return address;
    }

    public long getCharge() {
        return charge;
    }
    public long getCoin() {
        return coin;
    }

    public long getCoin_Ratio() {
        return coin_ratio;
    }

    public String getHotelCategory() {
        return hotelCategory;
    }

    public String getId() {
        return id;
    }

    public String getImpression() {
        return impression;
    }

    public long getLowestDiscountRatio() {
        return lowestDiscountRatio;
    }

    public long getLowestPrice() {
        return lowestPrice;
    }

    public String getMethod() {
        return method;
    }

    public String getName() {
        return name;
    }

    public String getRoomName() {
        return roomName;
    }

    public long getRoomPrice() {
        return roomPrice;
    }

    public String getSearchTag() {
        return searchTag;
    }

    public String getType() {
        return type;
    }


    public boolean isPurchaseHotel() {
        return purchaseHotel;
    }

    public void setCharge(long charge) {
        this.charge = charge;
    }

    /**
     * Sets the coin amount and its ratio together so the two values always come from the same
     * call.
     */
    public void  setCoinUse(long coin, long coinRatio) {
        this.coin = coin;
        this.coin_ratio = coinRatio;
    }
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * The first argument is stored as roomName and the second as roomPrice.
     */
    public void setRoom(String id, long price) {
        this.roomName = id;
        this.roomPrice = price;
    }
}
