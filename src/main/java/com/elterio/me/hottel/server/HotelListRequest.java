/*
 * Builds a hotel list request for Gson, keyed by user_key. The tag constructor fills only tags and
 * the hotel constructor fills only hotelIds, leaving the other list null; the user-key-only
 * constructor leaves both null. datenum can be set or replaced later.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HotelListRequest {
    @SerializedName("user_key")
    @Expose
    private String userKey;

    @SerializedName("datenum")
    @Expose
    private String datenum;

    @SerializedName("hotel_ids")
    @Expose
    private ArrayList<String> hotelIds;

    @SerializedName("tags")
    @Expose
    private ArrayList<String> tags;

    public HotelListRequest(String user_key) {
        this.userKey = user_key;
    }

    /**
     * Wraps the single tag in a new one-element list.
     */
    public HotelListRequest(String user_key, String tag, String datenum) {
        this.userKey = user_key;
        this.datenum = datenum;
        tags = new ArrayList<String>();
        tags.add(tag);
    }

    /**
     * Copies only the ids of the given hotels, in their list order; a null list throws when
     * iterated.
     */
    public HotelListRequest(String user_key, ArrayList<Hotel> hotels, String datenum) {
        this.userKey = user_key;
        this.datenum = datenum;
        hotelIds = new ArrayList<String>();
        for(Hotel hotel : hotels) {
            hotelIds.add(hotel.getId());
        }
    }

    public ArrayList<String> getHotelIdList() {
        return hotelIds;
    }

    public ArrayList<String> getHotelTagList() {
        return tags;
    }

    public void setDatenum(String datenum) {
        this.datenum = datenum;
    }

    public void setHotelIdList(ArrayList<String> hotelIds) {
        this.hotelIds = hotelIds;
    }
}
