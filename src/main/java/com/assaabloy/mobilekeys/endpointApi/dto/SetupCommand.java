/*
 * Base of Personalize, RunCdmSession and PollForMoreData, holding the command type and id that
 * they all share.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * A command of the endpoint setup flow, read from the key server's JSON by its commandType.
 */
public class SetupCommand {

    private SetupCommandType commandType;
    private String commandId;

    public SetupCommandType getCommandType() {
        return commandType;
    }

    public String getCommandId() {
        return commandId;
    }
}
