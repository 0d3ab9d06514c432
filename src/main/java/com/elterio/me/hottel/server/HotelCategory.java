/*
 * Gson model grouping hotels under the string read from the JSON "key" field;
 * HomeData2.getHotelList picks a group by matching that string exactly.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HotelCategory {

    @Expose
    @SerializedName(value = "key")
    private String category;

    @Expose
    @SerializedName(value = "hotels")
    private ArrayList<Hotel2> hotels;

    public String getCategory() {
        return category;
    }

    public ArrayList<Hotel2> getHotelDetailList() {
        return hotels;
    }
}
