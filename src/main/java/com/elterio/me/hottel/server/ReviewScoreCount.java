/*
 * Reads per-rating review counts from a reply whose JSON keys are the digits 1 to 5, plus a total;
 * Gson maps each digit key to its own int field.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReviewScoreCount {

    @SerializedName("1")
    @Expose
    private int rate1;

    @SerializedName("2")
    @Expose
    private int rate2;

    @SerializedName("3")
    @Expose
    private int rate3;

    @SerializedName("4")
    @Expose
    private int rate4;

    @SerializedName("5")
    @Expose
    private int rate5;

    /**
     * Kept as the server sends it; nothing here compares it with the sum of the five counts.
     */
    @SerializedName("total")
    @Expose
    private int rateTotal;

    public int getRate_1() {
        return rate1;
    }
    public int getRate_2() {
        return rate2;
    }
    public int getRate_3() {
        return rate3;
    }
    public int getRate_4() {
        return rate4;
    }
    public int getRate_5() {
        return rate5;
    }

    public int getRate_total() {
        return rateTotal;
    }
}
