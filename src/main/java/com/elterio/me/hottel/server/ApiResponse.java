/*
 * Carries a server reply's message and status code for Gson; Success() is true only for code 200.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    public String Contents;

    @Expose
    @SerializedName("message")
    public String Message;

    @Expose
    @SerializedName("code")
    public int Code;

    public ApiResponse() {
        // With no code given, 408 is used, so Success() reports false until a code is set.
        Code = 408;
    }

    public ApiResponse(int code) {
        Code = code;
    }

    public boolean Success() {
        return (Code == 200);
	}

	public int getCode() {
		return Code;
	}
}
