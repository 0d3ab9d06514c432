/*
 * Holds one promotion as parsed by Gson, exposed read-only through getters, with JSON keys mapped
 * by the annotations.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A purchase promotion for one payment method: a ratio of the net price plus a fixed amount off.
 */
public class Promotion2 {

    @SerializedName("_id")
    @Expose
    private String promotionId;

    @SerializedName("position")
    @Expose
    private String position;

    /**
     * Read from the "image_url_v4" key and returned by getImageUrl_v4.
     */
    @SerializedName("image_url_v4")
    @Expose
    private String imageUrl;

    @SerializedName("payment_method")
    @Expose
    private String paymentMethod;

    /**
     * Defaults to 0.0 when absent, as discountPrice defaults to 0, so a missing discount reads as
     * none.
     */
    @SerializedName("discount_ratio")
    @Expose
    private double discountRatio;

    @SerializedName("discount_price")
    @Expose
    private long discountPrice;

    @SerializedName("description")
    @Expose
    private String description;

    public String getPromotionId() {
        return promotionId;
    }

    public String getPosition() {
        return position;
    }

    public String getImageUrl_v4() {
        return imageUrl;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public double getDiscountRatio() {
        return discountRatio;
    }

    public long getDiscountPrice() {
        return discountPrice;
    }

    public String getDescription() {
        return description;
    }
}
