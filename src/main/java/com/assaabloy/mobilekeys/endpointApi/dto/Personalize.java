/*
 * Adds SNMP APDU strings to the commandType and commandId inherited from SetupCommand.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * Setup command carrying the SNMP APDUs that personalize the applet.
 */
public class Personalize extends SetupCommand {

    private List<String> snmpApdus;

    public List<String> getSnmpApdus() {
        return snmpApdus;
    }
}
