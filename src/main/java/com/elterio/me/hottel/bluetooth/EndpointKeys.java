/*
 * Holds a list of mobile keys together with the endpoint information they were read with.
 */
package com.elterio.me.hottel.bluetooth;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;

import java.util.ArrayList;
import java.util.List;

public class EndpointKeys {
    private final EndpointInfo endpointInfo;
    private final ArrayList<MobileKey> keys;

    public EndpointKeys(List<MobileKey> keys, EndpointInfo endpointInfo) {
        // The list is copied here, but getKeys returns this copy itself, so changes made by
        // callers affect this object.
        this.keys = new ArrayList<>(keys);
        this.endpointInfo = endpointInfo;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    public ArrayList<MobileKey> getKeys() {
        return keys;
    }
}
