/*
 * Carries a new review for Gson: the hotel, purchase key, user key, review text and an integer
 * star rating, all fixed in the constructor.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReviewRequest {

    @SerializedName("hotel_id")
    @Expose
    private String hotelId;

    @SerializedName("pkey")
    @Expose
    private String pkey;

    @SerializedName("user_key")
    @Expose
    private String userKey;

    @SerializedName("text")
    @Expose
    private String text;

    @SerializedName("star")
    @Expose
    private int star;

    public ReviewRequest(String hotelId, String pkey, String userKey, String text, int star) {
        this.hotelId = hotelId;
        this.pkey = pkey;
        this.userKey = userKey;
        this.text = text;
        this.star = star;
    }

    /**
     * Returns the star value exactly as it was passed to the constructor.
     */
    public int getRating() {
        return star;
    }
}
