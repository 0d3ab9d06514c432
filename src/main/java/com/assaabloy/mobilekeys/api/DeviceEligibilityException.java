/*
 * Defines a checked exception that callers must catch or declare; the second constructor keeps the
 * underlying cause for stack traces.
 */
package com.assaabloy.mobilekeys.api;

/**
 * Thrown when the device information could not be loaded from the statistics server.
 */
public class DeviceEligibilityException extends Exception {

    public DeviceEligibilityException(String message) {
        super(message);
    }

    public DeviceEligibilityException(String message, Throwable cause) {
        super(message, cause);
    }
}
