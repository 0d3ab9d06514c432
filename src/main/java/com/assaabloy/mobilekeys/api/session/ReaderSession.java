/*
 * Adds to SessionBase a single call that maps one command APDU to its response.
 */
package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduResponse;

/**
 * A session that passes a reader's APDUs to the Seos applet.
 */
public interface ReaderSession extends SessionBase {

    ApduResponse process(ApduCommand command);
}
