/*
 * A process-wide holder for the home data and related session state. createInstance builds a new
 * instance and replaces any earlier one, and getInstance returns null before that. Building it
 * sets the new-notice and new-event flags by comparing stored check times with the newest post
 * times, and it writes the calendar date limit to preferences. It also keeps the user info,
 * popular places, reservation list and a map from clicked position to category name, filled
 * through the setters.
 */
package com.elterio.me.hottel.data;

import android.content.Context;

import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.server.HomeData2;
import com.elterio.me.hottel.server.ReservationInfo;
import com.elterio.me.hottel.server.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class HotelManager {
	private Context context;
	private HomeData2 hotelData;
    private ArrayList<ReservationInfo> rocketToday;
	private ArrayList<SearchPlace> popularPlaces;

    // Get state value.
    private boolean hotelsLoaded;
    private boolean noticesLoaded;
    private boolean eventsLoaded;

	// Instance method.
	private static HotelManager instance;
	public static HotelManager getInstance() {
		return instance;
	}
	public static HotelManager createInstance(Context context, HomeData2 hotelData) {
		instance = new HotelManager(context, hotelData);
		return instance;
	}

	// Constructor.
	private HashMap<Integer, String> hotelCategories;
	private HotelManager(Context context, HomeData2 hotelData) {
		// UI correlative variable.
		this.context = context;

		// Hotel data.
		this.hotelData = hotelData;
		// hotelData must be non-null, since it is dereferenced here and below.
		this.hotelData.createHotelSimpleMap();

		// Initialize category data.
		hotelCategories = new HashMap<Integer, String>(this.hotelData.getLocationList().size());

		// Update event / notice check status.
		updateEventCheck();
		updateNoticeCheck();

		// Update the date limit.
        updateDateLimit();
	}

	// Hotel data.
	public HomeData2 getHotel() {
		return hotelData;
	}

	public void addHotelMore(HomeData2 hotelMoreData) {

	}

	// Category data.
    public void setCategory(int clicked, String category) {
        hotelCategories.put(clicked, category);
    }

    /**
     * A positive position is shifted down by one before the lookup: getCategory(3) reads the key
     * stored as 2. Both 1 and 0 read key 0, and negative keys are read unchanged. Returns null for
     * a key that was never set.
     */
    public String getCategory(int clicked) {
        if (clicked > 0) {
            clicked--;
        }

        return hotelCategories.get(clicked);
    }

	// UserInfo.
	private UserInfo userInfo;
	public void setUserInformation(UserInfo data) {
		userInfo = data;
	}

	public UserInfo getUserInformation() {
		return userInfo;
	}

    /**
     * Returns false when no user info has been stored.
     */
    public boolean IsBusiness() {
        if (userInfo != null) {
            return userInfo.isBusiness();
        } else {
            return false;
        }
    }

    public void setPopularPlaceList(ArrayList<SearchPlace> favorList) {
        popularPlaces = favorList;
    }

    public ArrayList<SearchPlace> getPopularPlaceList() {
        return popularPlaces;
    }

    // RocketToday management.
    public void setRocketToday(ArrayList<ReservationInfo> reservationInfoList) {
        this.rocketToday = reservationInfoList;
    }

    public ArrayList<ReservationInfo> getRocketTodayList() {
        return rocketToday;
    }

    // Hotel data processing.
    public boolean hasHotels() {
        return this.hotelsLoaded;
    }

    public boolean hasNotices() {
        return this.noticesLoaded;
    }

    public boolean hasEvents() {
        return this.eventsLoaded;
    }

    public void setHasHotel(boolean arg) {
        this.hotelsLoaded = arg;
    }

    /**
     * The flag is true only when the stored check time is earlier than the post time. A stored 100
     * against a post at 150 gives -50, so the flag is true. With no stored value the default is 0.
     * When there is no notice, the flag keeps its previous value.
     */
    public void updateNoticeCheck() {
        long lastNoticeCheck = HottelUtil.getPreference().getLongPreferences("notice_check", 0);
        // Check notice posts.
        if (this.hotelData.Notice != null) {
            long lastPosted = this.hotelData.Notice.getDateTime();

            // Last Notice data check.
            long bobo = lastNoticeCheck - lastPosted;
            if (bobo < 0) {
                // Notice exists.
                this.noticesLoaded = true;
            } else {
                // Notice does not exist.
                this.noticesLoaded = false;
            }
        }
    }

    public void updateEventCheck() {
        long lastEventCheck = HottelUtil.getPreference().getLongPreferences("event_check", 0);
        // Check event posts.
        if (this.hotelData.EventList != null && this.hotelData.EventList.size() > 0) {
            long lastPosted = this.hotelData.EventList.get(0).getDateTime();

            // Last event data check.
            long bobo = lastEventCheck - lastPosted;
            if (bobo < 0) {
                // Event exists.
                this.eventsLoaded = true;
            } else {
                // Event does not exist.
                this.eventsLoaded = false;
            }
        }
    }

    /**
     * A server limit below 1 falls back to 6, so 0 stores 6 and 10 stores 10.
     */
    public void updateDateLimit() {
        int dateLimit = 6;
        int tmpDateLimit = this.hotelData.getDateLimit();

        if (tmpDateLimit >= 1) {
            dateLimit = tmpDateLimit;
        }
        HottelUtil.getPreference().setPreferences("calendar_max_date", dateLimit);
    }
}
