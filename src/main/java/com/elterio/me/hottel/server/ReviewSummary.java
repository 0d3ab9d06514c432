/*
 * Wraps the per-rating counts object together with a total and a float average, all read by Gson
 * from the count, total and avg keys.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReviewSummary {
    @SerializedName("count")
    @Expose
    private ReviewScoreCount count;

    @SerializedName("total")
    @Expose
    private int total;

    @SerializedName("avg")
    @Expose
    private float avg;

    public float getAvg() {
        return avg;
    }

    public ReviewScoreCount getReviewScoreCount() {
        return count;
    }

    public int getTotalStar() {
        return total;
    }
}
