/*
 * Values carried by ProgressEvent to a progress callback.
 */
package com.assaabloy.mobilekeys.api;

/**
 * The kind of server command an endpoint update has just run.
 */
public enum ProgressType {
    MOBILE_KEY_ISSUE, MOBILE_KEY_REVOKE, MOBILE_KEY_UPDATE, ENDPOINT_TEARDOWN
}
