/*
 * getApdus returns the stored list itself, or null when nothing has filled the field.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * The key server's challenge APDUs for moving an endpoint to a new access token.
 */
public class MigrationCommand {

    private List<String> apdus;

    public List<String> getApdus() {
        return apdus;
    }
}
