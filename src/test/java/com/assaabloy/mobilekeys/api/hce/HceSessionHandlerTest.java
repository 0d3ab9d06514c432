/*
 * Drives a handler over a stub reader session whose reply status and open flag live in two test
 * fields, and checks lastExchangeSucceeded after each step: a success, a refused status, a
 * possibly rejected second command, and close.
 */
package com.assaabloy.mobilekeys.api.hce;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.apdu.StatusWord;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.junit.Test;

public class HceSessionHandlerTest {

    /**
     * Status word that every processed APDU is answered with; the test changes it between calls to
     * steer the outcome of the next exchange.
     */
    private StatusWord answer = StatusWord.NO_ERROR;
    private boolean open = true;

    /** A deactivation counts as an unlock only for an open session whose last APDU succeeded. */
    @Test
    public void onlyASessionEndingInSuccessIsAnUnlock() throws Exception {
        HceSessionHandler handler = new HceSessionHandler(new ReaderSession() {
            @Override
            public ApduResponse process(ApduCommand apdu) {
                return new ApduResponse(answer.toBytes());
            }

            @Override
            public void close() {
                // Close only flips the flag, so after handler.close the stub reports the session
                // as no longer open.
                open = false;
            }

            @Override
            public boolean isSessionOpen() {
                return open;
            }
        });
        byte[] getData = HexUtils.toBytes("00CB3FFF0A4D085C06FF00FF00FF0000");
        handler.processCommandApdu(getData);
        assertTrue(handler.lastExchangeSucceeded());
        answer = StatusWord.SECURITY_STATUS_NOT_SATISFIED;
        handler.processCommandApdu(getData);
        assertFalse(handler.lastExchangeSucceeded());
        answer = StatusWord.NO_ERROR;
        handler.processCommandApdu(getData);
        // The handler may reject this command with HceException; when it does, the success just
        // before must not carry over.
        try {
            handler.processCommandApdu(HexUtils.toBytes("00A4040007A000000003101000"));
        } catch (HceException expected) {
            assertFalse(handler.lastExchangeSucceeded());
        }
        handler.processCommandApdu(getData);
        // The exchange just before close succeeded, so the false below comes from the session
        // having been closed.
        handler.close();
        assertFalse(handler.lastExchangeSucceeded());
    }
}
