/*
 * Sends a user key together with a version string that the constructor always sets to the fixed
 * value 4060.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VersionRequest {
    @SerializedName("user_key")
    @Expose
    private String userKey;

    @SerializedName("version")
    @Expose
    private String version;

    public VersionRequest(String user_key) {
        this.userKey = user_key;
        this.version = "4060";
    }
}
