/*
 * The kinds of key operation a SeosCommand asks for.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public enum SeosCommandType {
    ISSUE, REVOKE, UPDATE, UNINSTALL
}
