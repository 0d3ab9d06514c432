/*
 * Describes one coin package as Gson reads it: a key, a price, a coin amount, bonus text and a
 * description. Each getter hands its value back unchanged.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CoinProduct {
    //key, price, coin, bonus, text

    @SerializedName("key")
    @Expose
    private String key;

    @SerializedName("price")
    @Expose
    private long price;

    @SerializedName("coin")
    @Expose
    private long coin;

    @SerializedName("bonus")
    @Expose
    private String bonus;

    @SerializedName("text")
    @Expose
    private String text;

    /**
     * Returns the JSON key field as received; nothing here checks it for null or empty.
     */
    public String getPaymentKey() {
        return this.key;
    }

    public long getPrice() {
        return this.price;
    }

    public long getCoin() {
        return this.coin;
    }

    public String getBonus() {
        return this.bonus;
    }

    public String getDescription() {
        return this.text;
    }
}
