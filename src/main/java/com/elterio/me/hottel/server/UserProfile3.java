/*
 * Gson-mapped user profile holding the user key, user info, a list of purchase promotions and one
 * boolean flag, all exposed through getters only.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserProfile3 {
	/**
	 * The flag read by isTutorial comes from the location_data key and stays false when that key
	 * is absent.
	 */
	@Expose
	@SerializedName("location_data")
	private boolean tutorial;
	
	@Expose
	@SerializedName("purchase_promotion")
	private ArrayList<Promotion2> purchasePromotion;

	@Expose
	@SerializedName("user_info")
	private UserInfo userInformation;

	@Expose
	@SerializedName("user_key")
	private String userKey;

	public ArrayList<Promotion2> getPurchasePromotion() {
		return purchasePromotion;
	}
	
	public UserInfo getUserInformation() {
		return userInformation;
	}
	
	public String getUserKey() {
		return userKey;
	}
	
	public boolean isTutorial() {
		return tutorial;
	}
	
}
