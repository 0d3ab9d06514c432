/*
 * Holds one server reply parsed by Gson, mapping its JSON keys onto lists of locations, areas,
 * hotel categories, news, banners, promotions and settings. Most getters return the parsed objects
 * as they are. A few derive values: hotels are found by category key, the near location's key is
 * turned into its weather value, and a coin amount is offered only while a promotion is active.
 * createHotelSimpleMap must run after parsing and before findHotelSimple or getHotelSimpleMap,
 * because the id index it builds stays null until then.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeData2 {

    @Expose
    @SerializedName(value = "location_data")
    private ArrayList<Location2> locationList;

    @Expose
    @SerializedName(value = "area_data")
    private ArrayList<HotelArea> areaList;

    @Expose
    @SerializedName(value = "hotels")
    private ArrayList<HotelCategory> hotelList;

    @Expose
    @SerializedName(value = "notice_first")
    public NewsArticle Notice;

    @Expose
    @SerializedName(value = "event_list")
    public ArrayList<NewsArticle> EventList;

    @Expose
    @SerializedName(value = "special")
    private ArrayList<PageItem> specialList;

    @Expose
    @SerializedName(value = "geo_addr")
    private String nearLocation;

    @Expose
    @SerializedName(value = "popup")
    private EventPopup eventPopup;

    @Expose
    @SerializedName(value = "today")
    private ContentGroup today;

    @Expose
    @SerializedName(value = "coin")
    private ArrayList<CoinAmount> coinAmountList;

    @Expose
    @SerializedName(value = "current_promotion")
    private ArrayList<String> promotionList;

    @Expose
    @SerializedName(value = "setting")
    private HeaderImage setting;

    @Expose
    @SerializedName(value = "list_hotdeal")
    private ArrayList<String> hotdealList;

    @Expose
    @SerializedName(value = "banner")
    private PromoLink banner;

    @Expose
    @SerializedName(value = "hottel_banners")
    private ArrayList<PromoLink> hottelBanners;

    @Expose
    @SerializedName(value = "hottel_banners_visible")
    private int hottelBannerVisible;

    @Expose
    @SerializedName(value = "time_sync")
    private Long timeSync;

    @Expose
    @SerializedName(value = "date_select_limit")
    private int dateLimit;

    @Expose
    @SerializedName(value = "list_rocket")
    private ArrayList<String> rocketList;

    @Expose
    @SerializedName(value = "rocket_sample")
    private ArrayList<String> rocketSampleList;

    private HashMap<String, Hotel2> hotelSimpleMap;

    /**
     * Visits only locations whose isHottel is true (type 1), fetches the hotel list under each
     * one's category key and indexes every hotel by id. A hotel whose id was already seen replaces
     * the earlier entry, and a key with no matching category, or with an empty list, adds nothing.
     * Each call starts from a fresh map.
     */
    public void createHotelSimpleMap() {
        hotelSimpleMap = new HashMap<>();
        for (Location2 item : locationList) {
            if (item.isHottel()) {
                ArrayList<Hotel2> hotelList = getHotelList(item.getCategory());
                if (hotelList != null && hotelList.size() > 0) {
                    for (Hotel2 detail : hotelList) {
                        hotelSimpleMap.put(detail.getId(), detail);
                    }
                }
            }
        }
    }

    public Hotel2 findHotelSimple(String hotelId) {
        return hotelSimpleMap.get(hotelId);
    }

    public HotelArea getArea(int areaIndex) {
        return areaList.get(areaIndex);
    }

    public ArrayList<HotelArea> getAreaList() {
        return areaList;
    }

    public PromoLink getBanner() {
        return banner;
    }

    /**
     * Returns the fourth coin entry (index 3) only while isBlacksunday is true; with no such
     * promotion, or with fewer than four entries (for example three), the result is null.
     */
    public CoinAmount getCoinAmount() {
        if (isBlacksunday()) {
            if (coinAmountList != null && coinAmountList.size() >= 4) {
                return coinAmountList.get(3);
            }
        }
        return null;
    }

    public int getDateLimit() {
        return dateLimit;
    }

    public EventPopup getEventPopup() {
        return eventPopup;
    }

    public String getHeaderImageUrl() {
        return setting.getHeaderImageUrl();
    }

    public ArrayList<String> getHotdealList() {
        return hotdealList;
    }

    /**
     * Returns the hotels of the first category whose key equals tag exactly (case-sensitive), or
     * null when no category matches.
     */
    public ArrayList<Hotel2> getHotelList(String tag) {
        for (HotelCategory item : hotelList) {
            if (item.getCategory().equals(tag)) {
                return item.getHotelDetailList();
            }
        }
        return null;
    }

    public HashMap<String, Hotel2> getHotelSimpleMap() {
        return hotelSimpleMap;
    }

    public int getHottelBannerVisible() {
        return hottelBannerVisible;
    }

    public ArrayList<PromoLink> getHottelBanners() {
        return hottelBanners;
    }

    public ArrayList<Location2> getLocationList() {
        return locationList;
    }

    /**
     * Builds a new list on each call that holds just the type 1 locations in their original order;
     * the stored list is left unchanged.
     */
    public ArrayList<Location2> getLocationOnlyList() {
        ArrayList<Location2> result = new ArrayList<>();
        for (Location2 item : locationList) {
            if (item.isHottel()) {
                result.add(item);
            }
        }
        return result;
    }

    public String getNearLocation() {
        return nearLocation;
    }

    /**
     * Compares nearLocation with each location key, ignoring case, and returns the first match's
     * weather value. The default 1 is returned when nearLocation is null or nothing matches. For
     * example, "abc" against a location keyed "ABC" with weather 7 yields 7.
     */
    public int getNearLocationId() {
        int key = 1;
        if (nearLocation != null) {
            for (Location2 item : locationList) {
                if (item.getKey().equalsIgnoreCase(nearLocation)) {
                    key = item.getWeather();
                    break;
                }
            }
        }
        return key;
    }

    public ArrayList<String> getRocketList() {
        return rocketList;
    }

    public ArrayList<String> getRocketSampleList() {
        return rocketSampleList;
    }

    public ArrayList<PageItem> getSpecial() {
        return specialList;
    }

    public long getTimeSync() {
        // A reply without the server time leaves the device clock as it is.
        return timeSync != null ? timeSync : System.currentTimeMillis();
    }

    public ContentGroup getToday() {
        return today;
    }

    public boolean hasHotelList() {
        return hotelList != null && hotelList.size() > 0;
    }

    /**
     * True when any promotion string equals "blacksunday" ignoring case; a null or empty list
     * gives false.
     */
    public boolean isBlacksunday() {
        if (promotionList != null && promotionList.size() > 0) {
            for (String item : promotionList) {
                if (item.equalsIgnoreCase("blacksunday")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Defers to the popup's own showPopup, and answers false when the reply had no popup.
     */
    public boolean showPopup() {
        if (eventPopup != null) {
            return eventPopup.showPopup();
        }
        return false;
    }
}
