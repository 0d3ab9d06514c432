/*
 * Builds the coin amounts and check-in time from JSON with Gson and puts them into an Intent. It
 * then writes the Intent to a Parcel and reads it back, so the values are checked after the same
 * marshalling that carries extras between activities. The Parcel has to be rewound, and the extras
 * class loader set, before the typed extras can be read back.
 */
package com.elterio.me.hottel;

import android.content.Intent;
import android.os.Parcel;

import com.elterio.me.hottel.server.CheckInOut;
import com.elterio.me.hottel.server.CoinAmount;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/**
 * The room's times and the coin amounts reach the payment screen as Intent extras.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ParcelableModelsTest {

    @Test
    public void roomExtrasSurviveTheIntent() {
        Gson gson = new Gson();
        ArrayList<CoinAmount> coins = new ArrayList<>();
        coins.add(gson.fromJson("{coin:50}", CoinAmount.class));
        coins.add(gson.fromJson("{coin:80}", CoinAmount.class));
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("payment_coin_amount", coins);
        intent.putExtra("payment_checkin", gson.fromJson("{hour:15,minute:30}", CheckInOut.class));

        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The write left the position at the end of the data, so reading has to start again from
        // 0.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The extras are unparcelled with this loader, which must be able to find the app's own
        // Parcelable classes.
        received.setExtrasClassLoader(CoinAmount.class.getClassLoader());

        ArrayList<CoinAmount> receivedCoins = received.getParcelableArrayListExtra("payment_coin_amount");
        assertEquals(50, receivedCoins.get(0).getCoinAmount());
        // The assert ties coin 80 and a price of 100000 to a result of 80000.
        assertEquals(80000, receivedCoins.get(1).calculatePrice(100000));
        CheckInOut checkIn = received.getParcelableExtra("payment_checkin");
        assertEquals(15, checkIn.getHour());
        assertEquals(30, checkIn.getMinute());
    }
}
