/*
 * Holds one coin-history entry as a name and an amount, read from JSON by Gson or built directly
 * through the constructor.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CoinHistoryItem {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("value")
    @Expose
    private long value;

    public CoinHistoryItem(String name, long value) {
        this.name = name;
        this.value = value;
    }

    public String getCoinName() {
        return this.name;
    }

    /**
     * Scales the stored amount by ten, so a stored value of 25 is reported as 250.
     */
    public long getCoinValue() {
        return this.value * 10;
    }
}
