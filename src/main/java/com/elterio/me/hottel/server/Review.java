/*
 * Holds one review's nickname, star score and text as read from JSON.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Review {

    @SerializedName("nickname")
    @Expose
    private String nickname;

    @SerializedName("star")
    @Expose
    private float star;

    @SerializedName("text")
    @Expose
    private String text;

    public String getNickName() {
        return this.nickname;
    }

    /**
     * The float score is truncated toward zero, so 4.7 becomes 4.
     */
    public int getStarRating() {
        return (int) star;
    }

    public String getMessage() {
        return this.text;
    }
}
