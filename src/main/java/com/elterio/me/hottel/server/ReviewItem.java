/*
 * Gson-mapped review with a title, body text taken from the text key, and an optional link.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReviewItem {
	@Expose
	@SerializedName("title")
	private String title;

	@Expose
	@SerializedName("text")
	private String review;

	@Expose
	@SerializedName("link")
	private String link;
	
	public String getLink() {
		return link;
	}
	
	public String getReview() {
		return review;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Treats a null link and an empty one alike, returning true only for a non-empty string.
	 */
	public boolean hasLink() {
		return link != null && link.length() > 0;
	}
}
