/*
 * Adds the session's transaction id to the inherited command type and id.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * Setup command that starts a CDM key-injection session.
 */
public class RunCdmSession extends SetupCommand {

    private String transactionId;

    public String getTransactionId() {
        return transactionId;
    }
}
