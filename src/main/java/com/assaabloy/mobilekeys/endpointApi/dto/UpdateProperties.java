/*
 * Holds endpoint properties by name; withProperties stores the caller's map itself and returns
 * this for chaining.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.Map;

public class UpdateProperties {

    private Map<EndpointApiProperty, String> properties;

    public UpdateProperties withProperties(Map<EndpointApiProperty, String> properties) {
        this.properties = properties;
        return this;
    }
}
