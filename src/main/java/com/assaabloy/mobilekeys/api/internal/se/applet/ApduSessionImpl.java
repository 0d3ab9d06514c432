/*
 * Holds a session on one applet, selected by AID when the object is built, and sends commands
 * through the connection it was given. processApduSequence either runs a sequence plainly or
 * through processSnmp, which repeats it once when it failed with no acknowledge code. Both paths
 * rely on processSequence to send the commands in order and gather the responses. isOpen is the
 * flag the owning applet checks before it opens another session.
 */
package com.assaabloy.mobilekeys.api.internal.se.applet;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.apdu.StatusWord;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequence;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequenceResult;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementError;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementException;
import com.assaabloy.mobilekeys.api.internal.util.AcknowledgeCode;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ApduSession;
import com.assaabloy.seos.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ApduSession} implementation on top of a {@link SecureElementConnection}
 */
public class ApduSessionImpl implements ApduSession {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApduSessionImpl.class);

    private SecureElementConnection connection;
    private boolean isOpen;

    public ApduSessionImpl(SecureElementConnection connection, byte[] aid) throws IOException {
        this(connection, aid, false);
    }

    /**
     * The select happens before isOpen is set, so an IOException from it means no session object
     * exists.
     */
    public ApduSessionImpl(SecureElementConnection connection, byte[] aid, boolean isAidLengthHeaderNeeded) throws IOException {
        this.connection = connection;
        connection.select(aid, isAidLengthHeaderNeeded);
        isOpen = true;
    }

    /**
     * Sends commands in order and stops after the first response whose status is not valid; the
     * acknowledge code and status come from the last response received. For example, with three
     * commands where the second fails, two responses are kept and the ack code is parsed from the
     * second. An empty command list yields an empty result.
     */
    private ApduSequenceResult processSequence(ApduSequence sequence) throws IOException {
        ApduResponse apduResponse = null;
        List<ApduResponse> apduResponses = new ArrayList<>();
        List<ApduCommand> apduCommands = sequence.getApduCommands();
        for (ApduCommand apduCommand : apduCommands) {
            apduResponse = connection.send(apduCommand);
            // A null response ends the pass with a thrown SECURE_ELEMENT_ERROR rather than a
            // result.
            if (apduResponse == null) {
                throw new SecureElementException(SecureElementError.SECURE_ELEMENT_ERROR);
            }
            apduResponses.add(apduResponse);
            if (!apduResponse.isValidStatus()) {
                break;
            }
        }

        return apduResponse != null
                ? new ApduSequenceResult(
                        apduResponses,
                        AcknowledgeCode.parseFromSnmpResponse(apduResponse.toBytes()),
                        apduResponse.status())
                : new ApduSequenceResult(Collections.emptyList());
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
        connection.close();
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
    public ApduSequenceResult processApduSequence(ApduSequence sequence, boolean isSnmpSession) {
        ApduSequenceResult retVal;

        // The SNMP path turns connection failures into a thrown SecureElementException. The plain
        // path turns an IOException into a failed result with no responses and
        // SECURE_ELEMENT_ERROR.
        if (isSnmpSession) {
            retVal = processSnmp(sequence);
        } else {
            try {
                retVal = processSequence(sequence);
            } catch (IOException e) {
                retVal = new ApduSequenceResult(Collections.emptyList(), SecureElementError.SECURE_ELEMENT_ERROR);
            }
        }

        return retVal;
    }

    /**
     * Processes the sequence and replays it once if it failed without an acknowledge code.
     */
    public ApduSequenceResult processSnmp(ApduSequence sequence) {
        LOGGER.debug("Process SNMP");
        ApduSequenceResult retVal;

        try{
            retVal = processSequence(sequence);
            // Replays only when a failure carries no acknowledge code; the replay's result is
            // merged into the first through applyReplayResult.
            if (retVal.hasFailed() && retVal.acknowledgeCode() == null) {
                LOGGER.debug("Last result failed without acknowledge code, replaying to receive ack code");
                try {
                    ApduSequenceResult replayResult = processSequence(sequence);
                    retVal = ApduSequenceResult.applyReplayResult(retVal, replayResult);
                } catch (IOException e) {
                    // The ack code could not be read, so the session is reported as invalid
                    retVal = new ApduSequenceResult(retVal.apduResults(), null,
                            retVal.failureWord(), SecureElementError.SECURE_ELEMENT_INVALID_SESSION);
                }
            }
        } catch (IOException e) {
            // An IOException on the first pass is reported as an invalid session, which the owning
            // applet treats as a reason to retry.
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_INVALID_SESSION);
        } catch (SeosException e) {
            // The SeosException is kept as the cause of a SECURE_ELEMENT_ERROR.
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_ERROR, e);
        }

        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    public ApduResponse send(ApduCommand command) {
        ApduResponse response;
        try {
            response = connection.send(command);
        } catch (Exception e) {
            LOGGER.warn("Failed to process APDU command", e);
            // Any failure becomes a response carrying StatusWord.UNKNOWN, so callers read a status
            // rather than catch an exception.
            response = new ApduResponse(StatusWord.UNKNOWN.toBytes());
        }

        return response;
    }
}
