/*
 * Holds an hour and minute parsed by Gson and carries them between screens as a Parcelable,
 * writing and reading the two ints in the same order.
 */
package com.elterio.me.hottel.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A room's check-in or check-out time of day.
 */
public class CheckInOut implements Parcelable {

    /**
     * Left at 0 when the JSON lacks the key, so a missing value can't be told apart from hour 0.
     */
    @SerializedName("hour")
    @Expose
    private int hour;

    @SerializedName("minute")
    @Expose
    private int minute;

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    protected CheckInOut(Parcel in) {
        // Must read in the order writeToParcel writes: hour first, then minute.
        hour = in.readInt();
        minute = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hour);
        dest.writeInt(minute);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CheckInOut> CREATOR = new Creator<CheckInOut>() {
        @Override
        public CheckInOut createFromParcel(Parcel in) {
            return new CheckInOut(in);
        }

        @Override
        public CheckInOut[] newArray(int size) {
            return new CheckInOut[size];
        }
    };
}
