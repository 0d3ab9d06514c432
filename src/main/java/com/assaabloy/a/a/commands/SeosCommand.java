package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.seos.objects.SelectionResult;

/**
 * Seos command.
 *
 * @param <T> Response data type
 */
public interface SeosCommand<T> {

    /**
     * Build the APDU command.
     *
     * @param selectionResult Selection result from the selection command
     * @return APDU command
     */
    ApduCommand createCommand(SelectionResult selectionResult);

    /**
     * Handle response data and constructs a result object.
     *
     * @param response data part of the response
     * @return Parsed response
     */
    T parseResponse(byte[] response);

    /**
     * @return whether this command supports secure messaging
     */
    boolean supportsSecureMessaging();
}
