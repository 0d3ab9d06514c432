/*
 * Keeps the recent places list, which Gson reads from and writes to under the key "place_list".
 * New places go to the front, and the list is cut to five entries. A place can be removed by its
 * description.
 */
package com.elterio.me.hottel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RecentPlaceList {
    @Expose
    @SerializedName("place_list")
    private ArrayList<SearchPlace> places;

    public RecentPlaceList(ArrayList<SearchPlace> places) {
        this.places = places;
    }

    public ArrayList<SearchPlace> getCompletePlaces() {
        return places;
    }

    public void addPlace(SearchPlace place) {
        if (places == null)
            places = new ArrayList<>();

        // Adding a sixth place pushes the oldest, now at index 5, out of the list.
        places.add(0, place);
        // Max size is 5.
        if (places.size() > 5) {
            places.subList(5, places.size()).clear();
        }
    }

    public void deletePlace (String description) {
        if (places == null)
            return;
        for (SearchPlace place : places) {
            // Only places with a non-null placeId are compared, and the description match ignores
            // case. The loop stops after the first removal, so the for-each iterator is never
            // advanced past a removal, which would throw ConcurrentModificationException.
            if (place.getPlaceId() != null && place.getDescription().equalsIgnoreCase(description)) {
                places.remove(place);
                break;
            }
        }
    }
}
