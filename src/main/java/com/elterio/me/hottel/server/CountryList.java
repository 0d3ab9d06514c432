/*
 * Wraps the JSON object whose "countries" array Gson reads into RegionCode entries; the getter
 * returns null when the key is absent.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Countries with their calling codes.
 */
public class CountryList {
    @SerializedName("countries")
    @Expose
    private ArrayList<RegionCode> countries;

    public ArrayList<RegionCode> getCountries() {
        return countries;
    }
}
