/*
 * Gson model of one area: its category name, a count, and its sub-area entries from "items", none
 * of which changes after parsing.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HotelArea {

    @Expose
    @SerializedName(value = "category")
    private String category;

    @Expose
    @SerializedName(value = "count")
    private int count;

    @Expose
    @SerializedName(value = "items")
    private ArrayList<LocationCategory> subAreaList;

    public String getCategory() {
        return category;
    }

    public int getCount() {
        return count;
    }

    public ArrayList<LocationCategory> getSubAreaList() {
        return subAreaList;
    }
}
