/*
 * Reads the home header image address from the "header_image" key; the getter returns null when
 * the server omits it.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The home "setting" object.
 */
public class HeaderImage {
    @SerializedName("header_image")
    @Expose
    private String headerImageUrl;

    public String getHeaderImageUrl() {
        return headerImageUrl;
    }
}
