/*
 * Holds the endpoint ID, credential ID and credential OID, set once and exposing no accessors. The
 * endpoint ID is boxed, so it may be null.
 */
package com.assaabloy.mobilekeys.api.internal.readback;

/**
 * Body of the request that opens a readback exchange for one credential.
 */
class Open {

    private final Long endpointId;
    private final String credentialId;
    private final String credentialOid;

    Open(Long endpointId, String credentialId, String credentialOid) {
        this.endpointId = endpointId;
        this.credentialId = credentialId;
        this.credentialOid = credentialOid;
    }
}
