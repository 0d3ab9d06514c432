/*
 * Watches an external tag and reacts when it is removed.
 */
package com.assaabloy.mobilekeys.api.internal.se.connection.external;

/**
 * Monitors tag removal
 */
interface ExternalTagMonitor {

    void monitorTag(ExternalTag tag);
}
