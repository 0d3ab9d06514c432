/*
 * Checked exception built either from a message or by wrapping a cause.
 */
package com.assaabloy.mobilekeys.cdm;

/**
 * A CDM script could not be run.
 */
public class ScriptException extends Exception {

    public ScriptException(String message) {
        super(message);
    }

    public ScriptException(Throwable cause) {
        super(cause);
    }
}
