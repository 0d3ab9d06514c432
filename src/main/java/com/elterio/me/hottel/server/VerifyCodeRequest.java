/*
 * Pairs a user key with a code to send to the server; both are set once in the constructor, and
 * there are no getters.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VerifyCodeRequest {

    @SerializedName("user_key")
    @Expose
    private String userKey;

    @SerializedName("code")
    @Expose
    private String code;

    public VerifyCodeRequest(String user_key, String code) {
        this.userKey = user_key;
        this.code = code;
    }
}
