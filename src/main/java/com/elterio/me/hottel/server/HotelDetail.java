/*
 * Holds a hotel detail reply from Gson: the hotel, its rooms, user reviews, coin amounts, active
 * promotions and server time. The first call to getRoomList reorders the room list in place. The
 * lowest-price and lowest-discount getters go through getRoomList, so they always read the first
 * room of that order.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;

public class HotelDetail {

    @Expose
    @SerializedName(value = "hotel")
    private Hotel2 hotel;

    @Expose
    @SerializedName(value = "room")
    private ArrayList<RoomInfo> rooms;

    @Expose
    @SerializedName(value = "user_review")
    private ArrayList<Review> userReviews;

    @Expose
    @SerializedName(value = "coin")
    private ArrayList<CoinAmount> coinAmounts;

    @Expose
    @SerializedName(value = "current_promotion")
    private ArrayList<String> promotions;

    @Expose
    @SerializedName(value = "time_sync")
    private Long timeSync;

    /**
     * Set once the list has been reordered, so grouping and sorting happen at most once per
     * object.
     */
    private boolean roomsSorted;

    public ArrayList<CoinAmount> getCoinAmountList() {
        return coinAmounts;
    }

    public Hotel2 getHotel() {
        return hotel;
    }

    /**
     * Reads the first room after getRoomList's ordering; with no rooms it gives 0.
     */
    public long getLowestDiscountRatio() {
        if (getRoomList().size() > 0) {
            return rooms.get(0).getDiscountRatio();
        }

        return 0L;
    }

    /**
     * Like getLowestDiscountRatio, it takes the price of the first room in the sorted order, or 0
     * when the list is empty.
     */
    public long getLowestPrice() {
        if (getRoomList().size() > 0) {
            return rooms.get(0).getPriceValue();
        }
        return 0L;
    }

    /**
     * Splits the rooms into four groups, in this final order: available rocket-checkin rooms,
     * other available rooms, sold-out rocket-checkin rooms, and other sold-out rooms. Each group
     * is sorted by RoomInfo's natural ordering, then written back into the same list. Because the
     * list is changed in place, any caller already holding it sees the new order.
     */
    public ArrayList<RoomInfo> getRoomList() {
        if (roomsSorted == false) {
            roomsSorted = true;
            ArrayList<RoomInfo> rocketList = new ArrayList<>();
            ArrayList<RoomInfo> vacantList = new ArrayList<>();
            ArrayList<RoomInfo> rocketSoldoutList = new ArrayList<>();
            ArrayList<RoomInfo> vacantSoldoutList = new ArrayList<>();
            for (RoomInfo item : rooms) {
                if (item.isSoldout()) {
                    if (item.isRocketCheckin()) {
                        rocketSoldoutList.add(item);
                    } else {
                        vacantSoldoutList.add(item);
                    }
                } else {
                    if (item.isRocketCheckin()) {
                        rocketList.add(item);
                    } else {
                        vacantList.add(item);
                    }
                }
            }
            Collections.sort(rocketList);
            Collections.sort(vacantList);
            Collections.sort(rocketSoldoutList);
            Collections.sort(vacantSoldoutList);

            rooms.clear();
            rooms.addAll(rocketList);
            rooms.addAll(vacantList);
            rooms.addAll(rocketSoldoutList);
            rooms.addAll(vacantSoldoutList);

            rocketList.clear();
            vacantList.clear();
            rocketSoldoutList.clear();
            vacantSoldoutList.clear();
        }

        return rooms;
    }

    public long getTimeSync() {
        return timeSync;
    }

    public ArrayList<Review> getUserReviewList() {
        return userReviews;
    }

    /**
     * Counts 0 when the user_review key was absent, instead of failing on a null list.
     */
    public int getUserReviewSize() {
        return (userReviews != null) ? userReviews.size() : 0;
    }

    public boolean hasStreetView() {
        return hotel.hasStreetView();
    }

    public boolean hasUserReview() {
        return userReviews != null && userReviews.size() > 0;
    }

    /**
     * Same test HomeData2 applies: true when any promotion equals "blacksunday" ignoring case,
     * false for a null or empty list.
     */
    public boolean isBlacksunday() {
        if (promotions != null && promotions.size() > 0) {
            for (String item : promotions) {
                if (item.equalsIgnoreCase("blacksunday")) {
                    return true;
                }
            }
        }
        return false;
    }
}
