/*
 * Gson-mapped promotion entry read from the JSON keys img, title, url and type; it has only
 * getters, so its image URL, title, link URL and type come from deserialization.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PromoLink {
	
	@Expose
	@SerializedName("img")
	private String imageUrl;
	
	@Expose
	@SerializedName("title")
	private String title;

	@Expose
	@SerializedName("url")
	private String linkUrl;
	
	@Expose
	@SerializedName("type")
	private String type;
	
	public String getImageUrl() {
		return imageUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getTitle() {
		return title;
	}
	
	public String getType() {
		return type;
	}
}
