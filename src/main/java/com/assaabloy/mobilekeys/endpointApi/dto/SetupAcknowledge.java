/*
 * Holds only a CommandStatus, set by a chaining method that returns this.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public class SetupAcknowledge {

    private CommandStatus commandStatus;

    public SetupAcknowledge withCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
        return this;
    }
}
