/*
 * Filled by chaining: each with method stores its argument and returns this. The map is kept by
 * reference, so later changes to the caller's map show through; neither field has a getter here.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.Map;

public class MigrationAcknowledgement {

    private String acknowledgement;
    private Map<EndpointApiProperty, String> properties;

    public MigrationAcknowledgement withAcknowledgement(String acknowledgement) {
        this.acknowledgement = acknowledgement;
        return this;
    }

    public MigrationAcknowledgement withProperties(Map<EndpointApiProperty, String> properties) {
        this.properties = properties;
        return this;
    }
}
