/*
 * Gives a reader direct command access to one applet. The constructor selects the AID over the
 * shared connection, process forwards each command, and close releases the connection. isOpen is
 * the flag the owning applet checks before it opens another session.
 */
package com.assaabloy.mobilekeys.api.internal.se.applet;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.apdu.StatusWord;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Secure element reader session implementation
 */
public class ReaderSessionImpl implements ReaderSession {

    private final static Logger LOGGER = LoggerFactory.getLogger(ApduSessionImpl.class);

    private final SecureElementConnection secureElementConnection;
    private boolean isOpen;

    public ReaderSessionImpl(SecureElementConnection secureElementConnection,
                             byte[] appletAid,
                             boolean isAidLengthHeaderNeeded) throws IOException {
        this.secureElementConnection = secureElementConnection;
        // The select runs before isOpen is set, so a failed select leaves no session object.
        secureElementConnection.select(appletAid, isAidLengthHeaderNeeded);
        isOpen = true;
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
        secureElementConnection.close();
        isOpen = false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSessionOpen() {
        return isOpen;
    }

    /**
     * {@inheritDoc}
     */
    public ApduResponse process(ApduCommand command) {
        ApduResponse response;
        try {
            response = secureElementConnection.send(command);
        } catch (Exception e) {
            LOGGER.warn("Failed to process APDU command", e);
            // Any exception while sending becomes a response with StatusWord.UNKNOWN status
            // instead of propagating to the caller.
            response = new ApduResponse(StatusWord.UNKNOWN.toBytes());
        }

        return response;
    }
}
