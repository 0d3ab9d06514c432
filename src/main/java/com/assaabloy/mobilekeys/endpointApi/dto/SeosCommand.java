/*
 * Read-only view of a command: its id, its type and the APDU strings to run. Each getter returns
 * the stored reference, or null when the field was never filled.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * A key server command for a personalized endpoint, with the SNMP APDUs that carry it out.
 */
public class SeosCommand {

    private String commandId;
    private SeosCommandType seosCommandType;
    private List<String> snmpApdus;

    public String getCommandId() {
        return commandId;
    }

    public SeosCommandType getSeosCommandType() {
        return seosCommandType;
    }

    public List<String> getSnmpApdus() {
        return snmpApdus;
    }
}
