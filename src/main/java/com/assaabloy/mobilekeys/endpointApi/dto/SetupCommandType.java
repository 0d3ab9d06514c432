/*
 * One value per setup command subclass: personalize, CDM session, poll.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public enum SetupCommandType {
    PERSONALIZE, CDM, POLL
}
