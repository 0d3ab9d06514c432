package com.assaabloy.seos.apdu;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduResponse;

import java.io.IOException;

/**
 * A connection to a SEOS application.
 * <p>
 * Implementations must give access to a SEOS application by implementing the send method by which raw APDUs are transmitted.
 */
public interface ApduConnection {

    /**
     * Transmit an APDU to a SEOS application.
     *
     * @param request apdu command
     * @return apdu response
     * @throws IOException if transmission failed
     */
    ApduResponse send(final ApduCommand request) throws IOException;

    /**
     * Indicates whether the SELECT AID command must be executed before sending command to the SEOS application.
     *
     * @return true if the SELECT AID command must be executed before sending command to the SEOS application.
     */
    boolean requiresSelectAid();

}
