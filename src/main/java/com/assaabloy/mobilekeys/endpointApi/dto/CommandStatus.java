/*
 * Outcome held by SeosAcknowledgement and SetupAcknowledge.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public enum CommandStatus {
    OK, FAILED
}
