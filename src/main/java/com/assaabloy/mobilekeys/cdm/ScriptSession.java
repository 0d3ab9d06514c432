package com.assaabloy.mobilekeys.cdm;

/**
 * Interface for CDM sessions.
 */
public interface ScriptSession {

    /**
     * Execute the given script and return the next one.
     * <br><br>
     * The first request into this method should have a zero-length String. The last
     * response indicating that it has been completed will return a zero-length payload.
     *
     * @param script the incoming script
     * @return the next script to send
     */
    String execute(String script) throws ScriptException;

}
