/*
 * A Gson-mapped place entry. It can be a header row, a place found by id and description, or a
 * geolocated place with a popular flag. Each constructor sets only its own fields and leaves the
 * rest null or false. The flags and the description can be changed later through the setters.
 */
package com.elterio.me.hottel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SearchPlace {
    @Expose
    @SerializedName("header")
    private String header;

    @Expose
    @SerializedName("popular")
    private boolean popular;

    @Expose
    @SerializedName("recent")
    private boolean recent;

    @Expose
    @SerializedName("placeId")
    private String placeId;

    @Expose
    @SerializedName("placeDesc")
    private String description;

    @Expose
    @SerializedName("geoloc")
    private ArrayList<Double> geoLocation;

    // Getters and setters.
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<Double> getGeoLocation() {
        return geoLocation;
    }

    public String getHeader() {
        return header;
    }

    public String getPlaceId() {
        return placeId;
    }

    public boolean getPopular() {
        return popular;
    }

    public boolean getRecent() {
        return recent;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setPopular(boolean popular) {
        this.popular = popular;
    }

    public void setRecent(boolean recent) {
        this.recent = recent;
    }

    // Constructor.
    public SearchPlace(String header) {
        this.header = header;
    }

    public SearchPlace(String placeId, String description) {
        this.placeId = placeId;
        this.description = description;
    }

    /**
     * The coordinates are copied into a new list, so later changes to the caller's list do not
     * affect this place. A null list throws here.
     */
    public SearchPlace(ArrayList<Double> geoLocation, String description, boolean isRecommend) {
        this.geoLocation = new ArrayList<Double>();
        this.geoLocation.addAll(geoLocation);
        this.description = description;
        // The isRecommend argument is stored as the popular flag, which is serialized under
        // "popular".
        this.popular = isRecommend;
    }
}
