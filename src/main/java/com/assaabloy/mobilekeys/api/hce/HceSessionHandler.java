/*
 * Wraps one reader session for a run of HCE traffic: each raw APDU from the reader is parsed, sent
 * to the session, and its response returned as bytes, while a flag records whether the last
 * exchange ended in NO_ERROR. Select commands are handled apart, so that any AID the translator
 * accepts reaches the Seos applet.
 */
package com.assaabloy.mobilekeys.api.hce;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.apdu.StatusWord;
import com.assaabloy.mobilekeys.api.internal.util.SoftAidTranslator;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.SeosConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HceSessionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HceSessionHandler.class);
    private final ReaderSession readerSession;
    private boolean lastExchangeSucceeded;

    HceSessionHandler(ReaderSession readerSession) {
        this.readerSession = readerSession;
    }

    private ApduResponse processApdu(ApduCommand apdu) {
        return this.readerSession.process(apdu);
    }

    void close() {
        readerSession.close();
    }

    public boolean isClosed() {
        return !readerSession.isSessionOpen();
    }

    /**
     * True while the session is open and the reader's last APDU got NO_ERROR: the reader went
     * through with the key.
     */
    boolean lastExchangeSucceeded() {
        return !isClosed() && lastExchangeSucceeded;
    }

    byte[] processCommandApdu(byte[] apduBytes) throws HceException {
        LOGGER.debug("Received apdu: " + HexUtils.toHex(apduBytes));
        // Cleared first so that a parse failure or a rejected select leaves it false.
        lastExchangeSucceeded = false;
        ApduCommand apdu = ApduCommand.parse(apduBytes);
        ApduResponse response;
        if (apdu.isSelectAid()) {
            byte[] receivedApdu = apdu.getData();
            if (!SoftAidTranslator.isValidSeosAid(receivedApdu)) {
                String errorMessage = "Select with invalid AID: " + HexUtils.toHex(receivedApdu) + ", not in the Seos HCE AID range";
                throw new HceException(errorMessage, StatusWord.FILE_NOT_FOUND);
            }
            // Whatever AID was received, the session is asked to select the Seos applet's own AID.
            response = processApdu(ApduCommandFactory.selectAidCommand(SeosConstants.getSeosAppletAid()));
            if (response.status() == StatusWord.NO_ERROR) {
                // On success the reply is rebuilt from the received AID; an error status from the
                // applet select is passed on unchanged.
                response = SoftAidTranslator.selectResponseWithCorrectAid(receivedApdu);
            }
        } else {
            response = processApdu(apdu);
        }

        LOGGER.debug("Response: " + response.toHexString());
        lastExchangeSucceeded = response.status() == StatusWord.NO_ERROR;
        // The response goes out as bytes by way of its hex string.
        return HexUtils.toBytes(response.toHexString());
    }

}
