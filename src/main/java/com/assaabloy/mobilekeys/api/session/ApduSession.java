package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequence;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequenceResult;

/**
 * An APDU session to the mobile key manager application.
 */
public interface ApduSession extends SessionBase {

    /**
     * Run a sequence of APDU commands.
     * @param apduSequence a sequence of APDU commands.
     * @param secureMessaging whether secure messaging is used
     * @return the result of the sequence
     */
    public ApduSequenceResult processApduSequence(ApduSequence apduSequence, boolean secureMessaging);

    /**
     * Send a command to the secure element.
     * @param command a command APDU
     * @return a response APDU
     */
    public ApduResponse send(ApduCommand command);
}
