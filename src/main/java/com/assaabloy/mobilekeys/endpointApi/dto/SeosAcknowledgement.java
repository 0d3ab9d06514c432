/*
 * Reply to a SeosCommand, built by chaining: each with method stores its argument and returns
 * this. Lists are kept by reference, not copied.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

public class SeosAcknowledgement {

    private String acknowledgement;
    private CommandStatus commandStatus;
    private List<String> responseApdus;

    public SeosAcknowledgement withAcknowledgement(String acknowledgement) {
        this.acknowledgement = acknowledgement;
        return this;
    }

    public SeosAcknowledgement withCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
        return this;
    }

    public SeosAcknowledgement withResponseApdus(List<String> responseApdus) {
        this.responseApdus = responseApdus;
        return this;
    }

    /**
     * Writes the same field as withCommandStatus without returning the object, so the status can
     * be changed after the reply is built.
     */
    public void setCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
    }
}
