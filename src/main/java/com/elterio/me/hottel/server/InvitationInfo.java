/*
 * Sends an endpoint id to the server and reads back an invitation code, which only Gson fills
 * because no constructor or setter sets it.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InvitationInfo {

    @SerializedName("endpointId")
    @Expose
    private String endpointId;

    @SerializedName("invitationCode")
    @Expose
    private String invitationCode;


    public InvitationInfo(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public String getInvitationCode() {
        return invitationCode;
    }
}
