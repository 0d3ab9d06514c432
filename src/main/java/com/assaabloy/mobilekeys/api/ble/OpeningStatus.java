/*
 * TapOpeningTrigger treats any value other than SUCCESS as a reason to let the same reader open
 * again.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * How a reader session ended. Every name but SUCCESS is also a name of UnlockFailEvent.Status.
 */
public enum OpeningStatus {
    SUCCESS,
    TIMED_OUT,
    BLUETOOTH_COMMUNICATION_FAILED,
    OUT_OF_RANGE,
    BUSY,
    MOTION_NOT_SUPPORTED,
    TAP_NOT_SUPPORTED,
    MOBILE_KEY_NOT_FOUND,
    READER_ANTI_PASSBACK,
    READER_FAILURE
}
