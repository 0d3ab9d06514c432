/*
 * Carries the body of a coin history request, the user key and the page to fetch, under the JSON
 * names set by the annotations.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CoinHistoryRequest {
    @SerializedName("user_key")
    @Expose
    private String userKey;

    @SerializedName("page")
    @Expose
    private int page;

    public CoinHistoryRequest(String userKey, int page) {
        this.userKey = userKey;
        this.page = page;
    }
}
