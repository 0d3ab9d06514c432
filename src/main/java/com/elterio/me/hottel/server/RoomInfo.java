/*
 * Describes one room from a server reply and caches display forms of its data. Each price is
 * formatted by HottelUtil.convertCurrency on its first request and then kept, and the information
 * text is reshaped once. Rooms sort by service price, lowest first. The conciergeCard flag does
 * not come from JSON; the caller sets it through setConciergeCard.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elterio.me.hottel.HottelUtil;
import java.util.ArrayList;

public class RoomInfo implements Comparable<RoomInfo>{
    @SerializedName("_id")
    @Expose
    private String roomId;

    @SerializedName("room_size")
    @Expose
    private ArrayList<String> roomSize;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("capacity")
    @Expose
    private String capacity;

    @SerializedName("max_capacity")
    @Expose
    private String maxCapacity;

    /**
     * The service_price key maps to price, which is used for sorting, display and the discount.
     * The plain price key maps to priceOriginal.
     */
    @SerializedName("service_price")
    @Expose
    private long price;

    @SerializedName("price")
    @Expose
    private long priceOriginal;

    @SerializedName("is_soldout")
    @Expose
    private boolean soldout;

    @SerializedName("checkin_time")
    @Expose
    private CheckInOut checkIn;

    @SerializedName("checkout_time")
    @Expose
    private CheckInOut checkOut;

    @SerializedName("bed_type")
    @Expose
    private MenuEntry bedType;

    @SerializedName("room_option")
    @Expose
    private ArrayList<MenuEntry> roomOption;

    @SerializedName("rocket_checkin")
    @Expose
    private boolean rocketCheckin;

    @SerializedName("info")
    @Expose
    private String information;

    /**
     * Cached output of getPrice and getPriceOriginal; null means the value has not been formatted
     * yet.
     */
    private String priceText;
    private String priceOriginalText;
    private boolean conciergeCard;

    // format 되었는지 체크
    private boolean informationFormatted;

    @Override
    public int compareTo(RoomInfo other) {
        // Long.compare orders by price without the overflow that subtracting could cause; equal
        // prices compare as 0.
        return Long.compare(price, other.price);
    }

    public MenuEntry getBedType() {
        return bedType;
    }

    public String getCapacity() {
        return capacity;
    }

    public CheckInOut getCheckIn() {
        return checkIn;
    }

    public CheckInOut getCheckOut() {
        return checkOut;
    }

    public boolean getConciergeCard() {
        return conciergeCard;
    }

    public long getDiscountRatio() {
        // Returns the percentage off, truncated toward zero. For example, price 7500 against 10000
        // gives 0.75*100 = 75, so the result is 25. If priceOriginal is 0 and price is positive,
        // the ratio is infinite and the result is a large negative number.
        return 100-(long)((float)price/(float)priceOriginal*100);
    }

    public String getId() {
        return roomId;
    }

    public String getInformation() {
        if (!informationFormatted) {
            informationFormatted = true;
            // Runs once: each "; " separator becomes a line break and a trailing newline is added.
            // The flag stops repeated calls from adding more newlines.
            information = information.replace("; ", "\n");
            information = information + "\n";
        }
        return information;
    }

    public String getMaxCapacity() {
        return maxCapacity;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        // Formats on the first call only and reuses the cached text afterwards.
        if (priceText == null) {
            priceText = HottelUtil.convertCurrency(price);
        }
        return priceText;
    }

    public String getPriceOriginal() {
        if (priceOriginalText == null) {
            priceOriginalText = HottelUtil.convertCurrency(priceOriginal);
        }
        return priceOriginalText;
    }

    public long getPriceOriginalValue() {
        return priceOriginal;
    }

    public long getPriceValue() {
        return price;
    }

    public ArrayList<MenuEntry> getRoomOption() {
        return roomOption;
    }

    public ArrayList<String> getRoomSize() {
        return roomSize;
    }

    public boolean isRocketCheckin() {
        return rocketCheckin;
    }

    public boolean isSoldout() {
        return soldout;
    }

    public void setConciergeCard(boolean isCard) {
        this.conciergeCard = isCard;
    }
}
