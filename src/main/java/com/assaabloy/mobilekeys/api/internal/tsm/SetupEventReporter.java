/*
 * Turns setup milestones into EventManager events. Every method does nothing when the event
 * manager is null, and a null error code is replaced with UNKNOWN_ERROR. Init, finished, Cdm and
 * personalize steps each map to their own event class, with separate success and failure forms.
 * Poll commands send no event of their own; they only raise pollCount, which is attached to
 * personalize events.
 */
package com.assaabloy.mobilekeys.api.internal.tsm;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManager;
import com.assaabloy.mobilekeys.api.internal.statistics.PersonalizationEvent;
import com.assaabloy.mobilekeys.api.internal.statistics.PersonalizationFailEvent;
import com.assaabloy.mobilekeys.api.internal.statistics.SetupCdmEvent;
import com.assaabloy.mobilekeys.api.internal.statistics.SetupInitEvent;
import com.assaabloy.mobilekeys.api.internal.statistics.SetupPersonalizeEvent;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;

import static com.assaabloy.mobilekeys.api.MobileKeysErrorCode.UNKNOWN_ERROR;

/**
 * The setup events may arrive at different states and different points of time. They need to be transformed to a
 * combination of request and success and/or failure methods to be called on the event manager.
 *
 * The responsibility of this class is to handle all data processing involved in this transformation. Ie calling the
 * correct methods on the event manager.
 */
class SetupEventReporter {

    private final EventManager eventManager;

    /**
     * Cumulative and never reset; for example, three POLL acknowledgements followed by a
     * PERSONALIZE acknowledgement send SetupPersonalizeEvent(status, 3).
     */
    private int pollCount = 0;

    public SetupEventReporter(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    public void sendSetupFinishedEvent(String invitationCode) {
        if (eventManager != null) {
            eventManager.sendEvent(new PersonalizationEvent(invitationCode));
        }
    }

    public void sendSetupFinishedFailedEvent(MobileKeysErrorCode errorCode, String invitationCode) {
        if (eventManager != null) {
            eventManager.sendEvent(new PersonalizationFailEvent(invitationCode, nullSafeErrorCode(errorCode)));
        }
    }

    private MobileKeysErrorCode nullSafeErrorCode(MobileKeysErrorCode errorCode) {
        // Used by every failure event, so failure events never carry a null code.
        return errorCode == null ? UNKNOWN_ERROR : errorCode;
    }

    public void sendSetupInitEvent(int statusCode) {
        if (eventManager != null) {
            eventManager.sendEvent(new SetupInitEvent(statusCode));
        }
    }

    public void sendSetupInitFailedEvent(int statusCode, MobileKeysErrorCode errorCode) {
        if (eventManager != null) {
            eventManager.sendEvent(new SetupInitEvent(statusCode, nullSafeErrorCode(errorCode)));
        }
    }

    public void sendSetupProgressEvent(SetupCommand command, int statusCode) {
        // A null command sends nothing, and command types without a case below also send nothing.
        if (eventManager != null && command != null) {
            switch (command.getCommandType()) {
                case PERSONALIZE:
                    eventManager.sendEvent(new SetupPersonalizeEvent(statusCode, this.pollCount));
                    break;

                case CDM:
                    eventManager.sendEvent(new SetupCdmEvent(statusCode));
                    break;

                case POLL:
                    // Successful and failed poll acknowledgements both raise the count, so it
                    // counts polls made, not polls that succeeded.
                    this.pollCount++;
                    break;
            }
        }
    }

    public void sendSetupProgressFailedEvent(SetupCommand command, MobileKeysErrorCode errorCode, int statusCode) {
        if (eventManager != null && command != null) {
            MobileKeysErrorCode code = nullSafeErrorCode(errorCode);
            switch (command.getCommandType()) {
                case PERSONALIZE:
                    eventManager.sendEvent(new SetupPersonalizeEvent(statusCode, code, this.pollCount));
                    break;

                case CDM:
                    eventManager.sendEvent(new SetupCdmEvent(statusCode, code));
                    break;

                case POLL:
                    this.pollCount++;
                    break;
            }
        }
    }

    /**
     * Sets the endpoint identity on the event manager, with no event of its own; SetupEndpointTask
     * calls it before the finished event.
     */
    public void setEndpoint(String endpointId, String environment) {
        if (eventManager != null) {
            eventManager.setEndpoint(endpointId, environment);
        }
    }

}
