/*
 * Gson wrapper for a reply whose "purchase" array becomes a list of Reservation objects, returned
 * as is.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PurchaseList {

    @Expose
    @SerializedName(value = "purchase")
    private ArrayList<Reservation> purchases;

    public ArrayList<Reservation> getPurchase() {
        return purchases;
    }
}
