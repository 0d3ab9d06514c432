/*
 * Holds a user's account details from JSON: the id, nickname and creation time, a business flag
 * with matching lists of ids and names, the coin balance, invite and purchase counts, and the last
 * purchase.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserInfo {

    @SerializedName("_id")
    @Expose
    private String userId;

    @SerializedName("nickname")
    @Expose
    private String name;

    @SerializedName("time_created")
    @Expose
    private String timeCreated;

    /**
     * Gson matches this key string exactly, so it must stay as the server sends it.
     */
    @SerializedName("is_bussiness")
    @Expose
    private boolean business;

    /**
     * Returned as received; nothing here checks that this list and businessNames have equal
     * length.
     */
    @SerializedName("business_ids")
    @Expose
    private ArrayList<String> businessIds;

    @SerializedName("business_names")
    @Expose
    private ArrayList<String> businessNames;

    @SerializedName("coin")
    @Expose
    private long coin;

    @SerializedName("invite_count")
    @Expose
    private int inviteCount;

    @SerializedName("purchase_count")
    @Expose
    private int purchaseCount;

    @SerializedName("last_purchase")
    @Expose
    private String lastPurchase;

    /**
     * @return The userId
     */
    public String getUserId() {
        return this.userId;
    }

    public String getName() {
        return this.name;
    }

    public boolean isBusiness() {
        return this.business;
    }

    public ArrayList<String> getBusinessIdList() {
        return this.businessIds;
    }

    public ArrayList<String> getBusinessNameList() {
        return this.businessNames;
    }

    /**
     * The creation time stays the raw JSON string; no parsing happens here.
     */
    public String getTimeCreated() {
        return this.timeCreated;
    }

    /**
     * Reported as ten times the stored value, as in CoinHistoryItem, so 12 becomes 120.
     */
    public long getCoin() {
        return this.coin * 10;
    }

    public int getInviteCount() {
        return this.inviteCount;
    }

    public int getPurchaseCount() {
        return this.purchaseCount;
    }

    public String getLastPurchase() {
        return this.lastPurchase;
    }
}
