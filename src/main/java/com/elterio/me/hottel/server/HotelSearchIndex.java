/*
 * Holds the keyword and recommended hotel lists from the server and searches the keyword list by
 * name, first as typed and then by Korean initial consonants.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;

public class HotelSearchIndex {
    @SerializedName("keyword")
    @Expose
    private ArrayList<Hotel> keyword;

    @SerializedName("recommend")
    @Expose
    private ArrayList<Hotel> recommend;

    public ArrayList<Hotel> find(String key) {
        ArrayList<Hotel> results = new ArrayList<Hotel>();

        for(Hotel hotel : keyword) {
            if(hotel.find(key)) results.add(hotel);
        }
        // 검색 결과가 5개 미만인경우, 초성검색 수행
        if(results.size() < 5) {
            for(Hotel hotel : keyword) {
                // The contains() check short-circuits, so a hotel already found keeps its direct
                // score. findInitial adds 1000 to its score, so these matches sort after direct
                // ones.
                if(!results.contains(hotel) && hotel.findInitial(key)) results.add(hotel);
            }
        }

        Collections.sort(results);

        return results;
    }

    /**
     * Call this before find(): it fills each hotel's trimmed name and initial sounds, which
     * matching reads.
     */
    public ArrayList<Hotel> getKeyword() {
        for(Hotel hotel : keyword) hotel.updateInitialSound();
        return keyword;
    }

    public ArrayList<Hotel> getRecommend() {
        for(Hotel hotel : recommend) hotel.updateInitialSound();
        return recommend;
    }
}
