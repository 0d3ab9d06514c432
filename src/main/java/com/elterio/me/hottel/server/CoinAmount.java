/*
 * Holds one long read from the "coin" key and derives won amounts from it; the entry is also
 * passed between screens as a Parcelable.
 */
package com.elterio.me.hottel.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the server's "coin" list, in the order 500, 1000, 2000, all. The first three hold
 * a coin amount in server coins (one is worth 10 won). The "all" entry holds the percent of a room
 * price that paying it wholly with coins costs.
 */
public class CoinAmount implements Parcelable {

    @SerializedName("coin")
    @Expose
    private long coinAmount;

    public long getCoinAmount() {
        return coinAmount;
    }

    /**
     * Won that paying the price with coins costs, e.g. 80 percent of 100000 gives 80000.
     */
    public long calculatePrice(long price) {
        // Integer division truncates: 12345 at 33 percent is 407385 / 100 = 4073, the 0.85
        // dropped.
        return price * coinAmount / 100;
    }

    /**
     * Coins, in won, that pay the whole price, rounded up to a whole server coin (10 won).
     */
    public long calculateCoin(long price) {
        // Adding 9 before dividing rounds up: 12345 at 33 percent gives 4073, then (4073 + 9) / 10
        // * 10 = 4080, while an exact 80000 stays 80000.
        return (calculatePrice(price) + 9) / 10 * 10;
    }

    protected CoinAmount(Parcel in) {
        coinAmount = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(coinAmount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CoinAmount> CREATOR = new Creator<CoinAmount>() {
        @Override
        public CoinAmount createFromParcel(Parcel in) {
            return new CoinAmount(in);
        }

        @Override
        public CoinAmount[] newArray(int size) {
            return new CoinAmount[size];
        }
    };
}
