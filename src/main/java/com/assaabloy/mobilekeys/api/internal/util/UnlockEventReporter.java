/*
 * Turns lock-opening outcomes into statistics events sent through an EventManager; every public
 * method does nothing when the manager is null. sessionOpened starts timed UNLOCK and
 * UNLOCK_FAILED events. bleSessionFinished sends a success or failure event with the reader's rssi
 * and the duration, adding status and BLE phase for failures. hceSessionClosed sends an NFC unlock
 * event.
 */
package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManager;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsEvent;
import com.assaabloy.mobilekeys.api.internal.statistics.UnlockEvent;
import com.assaabloy.mobilekeys.api.internal.statistics.UnlockEventType;
import com.assaabloy.mobilekeys.api.internal.statistics.UnlockFailEvent;

public class UnlockEventReporter {

    private final EventManager eventManager;

    public UnlockEventReporter(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    private UnlockFailEvent.Status toOpeningEventStatus(OpeningStatus openingStatus) {
        // Maps by constant name; valueOf throws IllegalArgumentException when
        // UnlockFailEvent.Status has no constant of the same name.
        return UnlockFailEvent.Status.valueOf(openingStatus.name());
    }

    private UnlockEventType toOpeningEventType(OpeningType openingType) {
        UnlockEventType result;
        // Any opening type outside these four reaches default and throws; a null type throws
        // NullPointerException at the switch.
        switch (openingType) {
            case PROXIMITY:
                result = UnlockEventType.BLE_TAP;
                break;
            case MOTION:
                result = UnlockEventType.BLE_TG;
                break;
            case SEAMLESS:
                result = UnlockEventType.BLE_SEAMLESS;
                break;
            case APPLICATION_SPECIFIC:
                result = UnlockEventType.BLE_APP;
                break;
            default:
                throw new IllegalArgumentException("Unknown opening type: " + openingType);
        }
        return result;
    }

    public void bleSessionFinished(Reader reader, OpeningStatus openingStatus, OpeningType openingType,
        BlePhase blePhase, long duration) {
        if (eventManager != null) {
            // Only SUCCESS sends an UnlockEvent; every other status is reported as a failure.
            switch (openingStatus) {
                case SUCCESS:
                    eventManager.sendEvent(new UnlockEvent(
                        toOpeningEventType(openingType),
                        reader.rssi(),
                        duration));
                    break;
                default:
                    eventManager.sendEvent(new UnlockFailEvent(
                        toOpeningEventType(openingType),
                        reader.rssi(),
                        toOpeningEventStatus(openingStatus),
                        blePhase,
                        duration));
                    break;
            }
        }
    }

    public void hceSessionClosed() {
        if (eventManager != null) {
            // NFC events carry zero rssi and zero duration, since no reader or timing is passed
            // in.
            eventManager.sendEvent(new UnlockEvent(UnlockEventType.NFC, 0, 0L));
        }
    }

    public void sessionOpened() {
        if (eventManager != null) {
            // Both timed events are started when the session opens.
            eventManager.initializeTimedEvent(StatisticsEvent.EventType.UNLOCK);
            eventManager.initializeTimedEvent(StatisticsEvent.EventType.UNLOCK_FAILED);
        }
    }

    public enum BlePhase {
        CONNECT,
        SERVICE_DISCOVERY,
        SUBSCRIBE_TO_SERVICE,
        DATA_TRANSFER,
        UNKNOWN
    }
}
