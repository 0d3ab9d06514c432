/*
 * Reads one boolean, first_state, from a server reply through Gson and exposes it with
 * getFirstState().
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FirstStateInfo {

    @SerializedName("first_state")
    @Expose
    private boolean firstState;

    public boolean getFirstState() {
        return firstState;
    }
}
