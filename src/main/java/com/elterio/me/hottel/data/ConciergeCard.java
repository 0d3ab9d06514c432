/*
 * A Gson model for the card JSON attached to a concierge chat message. Each field maps to the JSON
 * key named in its @SerializedName annotation and is only read back through getters.
 * ConciergeManager attaches a card to a message only when this version field equals "1.0",
 * ignoring case.
 */
package com.elterio.me.hottel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ConciergeCard {
	// This data set is parsed from JSON, so the variables are declared with SerializedName matching the JSON format.
    @Expose
    @SerializedName("version")
    private String version;

	@Expose
	@SerializedName("img_url")
	private String imgUrl;

	@Expose
	@SerializedName("desc")
	private String description;

	@Expose
	@SerializedName("hotel_id")
	private String hotelId;

	@Expose
	@SerializedName("cardtype")
	private String cardType;

	@Expose
	@SerializedName("web_url")
	private String webUrl;
	
	/**
	 * A missing "checkin" or "checkout" key leaves the value at 0. A missing string or list key
	 * leaves the field null.
	 */
	@Expose
	@SerializedName("checkin")
	private long checkIn;
	
	@Expose
	@SerializedName("checkout")
	private long checkOut;

    /**
     * Null when the JSON has no "btn_text" key, so callers must check it before iterating.
     */
    @Expose
    @SerializedName("btn_text")
    private ArrayList<String> btnTextList;

    @Expose
    @SerializedName("hotel_name")
    private String hotelName;

    @Expose
    @SerializedName("hotel_addr")
    private String hotelAddr;

	// Getter.
    public String getVersion() {
        return version;
    }

	public String getImgUrl() {
		return imgUrl;
	}

	/**
	 * Returns the value of the JSON "desc" key.
	 */
	public String getDesc() {
		return description;
	}

	public String getHotelId() {
		return hotelId;
	}

	public String getCardType() {
		return cardType;
	}

	public String getWebUrl() {
		return webUrl;
	}
	
	public long getCheckIn() {
		return checkIn;
	}
	
	public long getCheckOut() {
		return checkOut;
	}

    public ArrayList<String> getBtnTextList() {
        return btnTextList;
    }

    public String getHotelName() {
        return hotelName;
    }

    public String getHotelAddr() {
        return hotelAddr;
    }
}
