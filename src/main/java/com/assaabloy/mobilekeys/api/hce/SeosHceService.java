/*
 * Android HCE service that answers a reader's APDUs through a Seos reader session from the
 * MobileKeys API. The first APDU of a session checks that contactless is active, opens a reader
 * session and wraps it in a handler that serves the following APDUs; deactivation closes it in a
 * background task and may report an unlock. Failures become status words returned to the reader,
 * and the subclass supplies the API and the open and close callbacks.
 */
package com.assaabloy.mobilekeys.api.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.AsyncTask;
import android.os.Bundle;

import com.assaabloy.apdu.StatusWord;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.EventManagerFactory;
import com.assaabloy.mobilekeys.api.internal.util.UnlockEventReporter;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.session.SeosSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SeosHceService extends HostApduService implements SeosNfcService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SeosHceService.class);

    /**
     * Null until the first accepted APDU; replaced by a new handler once the previous one's
     * session has closed.
     */
    private HceSessionHandler sessionHandler;

    /**
     * Built fresh on each call; if the API cannot be cast to EventManagerFactory or its event
     * manager fails, the error is logged and a reporter with a null event manager is returned
     * instead.
     */
    private UnlockEventReporter eventReporter() {
        final UnlockEventReporter eventReporter;
        try {
            EventManagerFactory eventManagerFactory = (EventManagerFactory) getMobileKeysApi();
            eventReporter = new UnlockEventReporter(eventManagerFactory.eventManager());
        } catch (final Exception e) {
            LOGGER.warn("Failed to initialize event reporting", e);
            return new UnlockEventReporter(null);
        }

        return eventReporter;
    }

    /**
     * Opens a short-lived Seos session only to read the contactless flag, closing it in finally
     * whether or not the read succeeds. An IllegalStateException, logged as the API not being
     * initialized, maps to FILE_NOT_FOUND; API errors map to UNKNOWN.
     */
    private boolean isContactlessEnabled() throws HceException {
        SeosSession seosSession = null;
        try {
            seosSession = getMobileKeysApi().openSeosSession();
            return seosSession.isContactlessActive();
        } catch (MobileKeysException e) {
            throw new HceException("Failed to open reader APDU session", e, StatusWord.UNKNOWN);
        } catch (IllegalStateException e) {
            LOGGER.warn("API not initialized, waiting for SDK initialization");
            throw new HceException(e.getMessage(), StatusWord.FILE_NOT_FOUND);
        } finally {
            if (seosSession != null) {
                seosSession.close();
            }
        }
    }

    /**
     * Any MobileKeysException or runtime failure becomes an HceException with status UNKNOWN.
     */
    private ReaderSession openSeosSession() throws HceException {
        try {
            return getMobileKeysApi().openReaderSession();
        } catch (MobileKeysException e) {
            throw new HceException("Failed to open reader APDU session", e, StatusWord.UNKNOWN);
        } catch (RuntimeException e) {
            throw new HceException("Runtime exception, failed to open reader APDU session", e, StatusWord.UNKNOWN);
        }
    }

    @Override
    public void onDeactivated(int reason) {
        LOGGER.debug("Closing reader session, reason: " + reason);
        // Nothing to close if no session was ever opened. The close runs in a background task, and
        // onSessionClosed fires only if that task actually closed the session. An unlock is reported
        // only for an open session whose last APDU succeeded.
        if (sessionHandler != null) {
            if (sessionHandler.lastExchangeSucceeded()) {
                eventReporter().hceSessionClosed();
            }
            CloseSessionTask closeSessionTask = new CloseSessionTask(this, reason);
            closeSessionTask.execute(new HceSessionHandler[]{sessionHandler});
        }
    }

    @Override
    public byte[] processCommandApdu(byte[] apduBytes, Bundle bundle) {
        long start = System.currentTimeMillis();
        LOGGER.debug("Received apdu: " + HexUtils.toHex(apduBytes));
        try {
            if (sessionHandler == null || sessionHandler.isClosed()) {
                if (!isContactlessEnabled()) {
                    LOGGER.debug("Contactless is turned off, rejecting session in {} ms.", System.currentTimeMillis() - start);
                    return StatusWord.FILE_NOT_FOUND.toBytes();
                }
                // The new handler processes this first APDU; the opened event and the subclass
                // callback follow only if it raised no HceException.
                sessionHandler = new HceSessionHandler(openSeosSession());
                byte[] response = sessionHandler.processCommandApdu(apduBytes);
                eventReporter().sessionOpened();
                // Notify the subclass off the APDU thread
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        SeosHceService.this.onSessionOpened();
                        return null;
                    }
                }.execute(new Void[0]);

                LOGGER.debug("Response delivered in {} ms.", System.currentTimeMillis() - start);
                return response;
            } else {
                byte[] response = sessionHandler.processCommandApdu(apduBytes);
                LOGGER.debug("Response delivered in {} ms.", System.currentTimeMillis() - start);
                return response;
            }
        } catch (HceException e) {
            LOGGER.error("Process command APDU failed", e);
            // Each HceException, from the contactless check, the session open or the APDU itself,
            // is answered with its own status word.
            return e.statusWord().toBytes();
        }
    }

}
