/*
 * Holds one content entry whose type string decides which getters matter: icon and src for images,
 * and text and items for the slider type.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ContentItem {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("icon")
    @Expose
    private String icon;
    @SerializedName("src")
    @Expose
    private String src;
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("items")
    @Expose
    private ArrayList<PageItem> items;

    public String getId() {
        return this.id;
    }

    /**
     * Type checks compare without regard to case, so "HOTEL" or "Hotel" also count as a hotel.
     */
    public boolean isHotel() {
        return type.equalsIgnoreCase("hotel");
    }

    public boolean isImage() {
        return this.type.equalsIgnoreCase("image");
    }

    /**
     * Matches the exact string "slider_80", ignoring case; entries of this type supply their text
     * and item list through the two special getters.
     */
    public boolean isSpecial() {
        return this.type.equalsIgnoreCase("slider_80");
    }

    //image
    public String getIconUrl() {
        return this.icon;
    }

    public String getImageUrl() {
        return this.src;
    }

    //special
    public String getSpecialTitle() {
        return this.text;
    }

    public ArrayList<PageItem> getSpecialList() {
        return this.items;
    }
}
