/*
 * Gson fills the description from "desc" and the hotel list from "hotels"; either getter returns
 * null when its key is missing from the reply.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A special section page: its title text and its hotels.
 */
public class HottelPageSection {
    @SerializedName("desc")
    @Expose
    private String description;

    @SerializedName("hotels")
    @Expose
    private ArrayList<Hotel2> hotelList;

    public String getDescription() {
        return description;
    }

    public ArrayList<Hotel2> getHotelList() {
        return hotelList;
    }
}
