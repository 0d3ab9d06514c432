/*
 * Holds one news item as Gson reads it: a link, a title, a banner image, a synopsis and a ts
 * value, each returned unchanged.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NewsArticle {

    @SerializedName("link")
    @Expose
    private String link;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("banner_image")
    @Expose
    private String bannerImage;

    @SerializedName("synopsis")
    @Expose
    private String synopsis;

    @SerializedName("ts")
    @Expose
    private long timestamp;

    public String getLink() {
        return this.link;
    }

    public String getTitle() {
        return this.title;
    }

    public String getBannerImage() {
        return this.bannerImage;
    }

    public String getSynopsis() {
        return this.synopsis;
    }

    /**
     * Returns ts exactly as received, with no unit conversion.
     */
    public long getDateTime() {
        return this.timestamp;
    }
}
