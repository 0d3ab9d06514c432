/*
 * Gson model of one intro picture: the image from "img" and its caption from "text".
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IntroImage {

    @Expose
    @SerializedName(value = "text")
    private String title;

    @Expose
    @SerializedName(value = "img")
    private String image;

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }
}
