/*
 * Maps a coin-history reply into its list of entries and the user's account info. Gson leaves
 * either field null when its key is missing from the JSON.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CoinHistoryResponse {
    //coin_history, user_info

    @SerializedName("coin_history")
    @Expose
    private ArrayList<CoinHistoryItem> coinHistory;

    @SerializedName("user_info")
    @Expose
    private UserInfo userInfo;

    public ArrayList<CoinHistoryItem> getCoinHistories() {
        return this.coinHistory;
    }

    public UserInfo getUserInformation() {
        return this.userInfo;
    }
}
