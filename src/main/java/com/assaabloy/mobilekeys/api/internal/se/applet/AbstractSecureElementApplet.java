/*
 * Lets subclasses reach an applet on the secure element through a shared SecureElementConnection,
 * with one session open at a time, basic or reader, each selecting an AID when opened.
 * processApduSequence opens a fresh basic session on getAid(), runs the sequence in SNMP mode and
 * closes the session. When the result shows an invalid session, a connect failure or the
 * indicatesS3Bug pattern, it waits, replays the sequence and merges the replay into the first
 * result. currentSession is the shared state: verifySessionsInactive reads it before any session
 * opens, and both open methods set it.
 */
package com.assaabloy.mobilekeys.api.internal.se.applet;

import com.assaabloy.apdu.StatusWord;
import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.SecureElementType;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequence;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequenceResult;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementError;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ApduSession;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.session.SessionBase;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AbstractSecureElementApplet is parent class for all implementation which uses {@link SecureElementConnection} to
 * communicate with applet
 */
public abstract class AbstractSecureElementApplet implements SecureElementApplet {

    private static final int MAX_WAIT_TIME = 20000;
    private static final int FIVE_SECONDS_WAIT = 5000;

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSecureElementApplet.class);

    private final SecureElementConnection secureElementConnection;
    /**
     * Last session handed out by either open method, kept so verifySessionsInactive can refuse a
     * new session while this one is still open.
     */
    private SessionBase currentSession;
    /**
     * Retry timing in milliseconds, read by retryApduSequence; the defaults of 5000 and 20000 can
     * be replaced through setWaitIimes.
     */
    private int waitTimeInterval = 5000;
    private int maxWaitTime = 20000;

    /**
     * @param secureElementConnection connection to the secure element
     */
    public AbstractSecureElementApplet(SecureElementConnection secureElementConnection) {
        this.secureElementConnection = secureElementConnection;
    }

    /**
     * The session is null when opening it failed. onConnectionClosed runs in finally, so the
     * subclass hook fires even if close throws.
     */
    private void closeBasicSession(ApduSession basicSession) {
        if (basicSession != null) {
            try {
                basicSession.close();
            } finally {
                onConnectionClosed();
            }
        }
    }

    /**
     * Runs one pass over a new basic session in SNMP mode. A SecureElementException from opening
     * (mapped to SECURE_ELEMENT_CONNECT_FAILED) or from processing becomes a failed result with no
     * responses and that error code, which processApduSequence then inspects to decide on a retry.
     */
    private ApduSequenceResult getApduSequenceResult(ApduSequence sequence) {
        ApduSequenceResult retVal;

        ApduSession s = null;

        try {
            s = openBasicSession(getAid());
            retVal = s.processApduSequence(sequence, true);
        } catch (SecureElementException e) {
            retVal = new ApduSequenceResult(Collections.emptyList(), e.errorCode());
        } finally {
            closeBasicSession(s);
        }
        return retVal;
    }

    /**
     * Matches a result whose failure word is StatusWord.UNKNOWN but which carries no acknowledge
     * code.
     */
    private boolean indicatesS3Bug(ApduSequenceResult apduSequenceResult) {
        return apduSequenceResult.failureWord() == StatusWord.UNKNOWN
                && apduSequenceResult.acknowledgeCode() == null;
    }

    /**
     * Sleeps and replays once before the loop. Further replays happen only while the replay keeps
     * failing with SECURE_ELEMENT_CONNECT_FAILED and the waited total is at most maxWaitTime. With
     * the defaults of 5000 and 20000, the waited total goes 5000, 10000, 15000, 20000, 25000,
     * which gives up to five replays and 25 seconds of sleep.
     */
    private ApduSequenceResult retryApduSequence(ApduSequence sequence, ApduSequenceResult originalResult) {
        long millisWaited = 0;
        LOGGER.debug("Retry apdu sequence, sleeping...");
        try {
            Thread.sleep(waitTimeInterval);
            millisWaited += waitTimeInterval;
        } catch (InterruptedException e) {

        }
        LOGGER.debug("Re-sending apdus");
        ApduSequenceResult replayResult = getApduSequenceResult(sequence);
        while (millisWaited <= maxWaitTime
                && replayResult.hasFailed()
                && replayResult.errorCode() == SecureElementError.SECURE_ELEMENT_CONNECT_FAILED) {
            LOGGER.debug("Resending failed, sleeping again...");
            try {
                Thread.sleep(waitTimeInterval);
                millisWaited += waitTimeInterval;
                LOGGER.debug("Re-sending apdus");
                replayResult = getApduSequenceResult(sequence);
            } catch (InterruptedException e) {

            }
        }
        LOGGER.debug("Re-sending finished, result OK? " + !replayResult.hasFailed());

        // The first result is passed along so applyReplayResult can combine it with the last
        // replay.
        return ApduSequenceResult.applyReplayResult(originalResult, replayResult);
    }

    /**
     * {@inheritDoc}
     */
    public String cardUniqueData() {
        return secureElementConnection.getCardUniqueData();
    }

    /**
     * {@inheritDoc}
     */
    public SecureElementType getSecureElementType() {
        return secureElementConnection.getSecureElementType();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean isInstalledOnSecureElement() {
        // Installation is judged only by whether the applet AID can be selected. Any exception
        // while opening, including the busy check, yields false.
        boolean retVal = true;

        ApduSession session = null;
        try {
            session = openBasicSession(getAid());
        } catch (Exception e) {
            retVal = false;
        } finally {
            if (session != null) {
                session.close();
            }
        }

        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    public String issuerId() {
        return secureElementConnection.getIssuerId();
    }

    /**
     * Hook for subclasses, called after each basic session that the sequence path closes; it does
     * nothing here.
     */
    protected void onConnectionClosed() {
    }

    /**
     * {@inheritDoc}
     */
    public synchronized ApduSession openBasicSession(byte[] appletAid) {
        return openBasicSession(appletAid, false);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized ApduSession openBasicSession(byte[] appletAid, boolean isAidLengthHeaderNeeded) {
        // Throws API_IS_BUSY before any select is tried if the previous session is still open.
        verifySessionsInactive();
        try {
            ApduSessionImpl apduSession = new ApduSessionImpl(secureElementConnection,
                    appletAid,
                    isAidLengthHeaderNeeded);
            // Recorded only after the select succeeded, so a failed open leaves the earlier
            // session in place.
            currentSession = apduSession;
            return apduSession;
        } catch (IOException exception) {
            // This is the error code that keeps the retry loop in retryApduSequence going.
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_CONNECT_FAILED);
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized ReaderSession openReaderSession(byte[] appletAid, boolean isAidLengthHeaderNeeded) {
        verifySessionsInactive();
        try {
            ReaderSessionImpl readerSession = new ReaderSessionImpl(secureElementConnection,
                    appletAid,
                    isAidLengthHeaderNeeded);
            currentSession = readerSession;
            return readerSession;
        } catch (IOException exception) {
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_CONNECT_FAILED);
        }
    }

    /**
     * {@inheritDoc}
     */
    public ApduSequenceResult processApduSequence(ApduSequence sequence) {
        ApduSequenceResult apduSequenceResult = getApduSequenceResult(sequence);
        LOGGER.debug("Processing result: " + apduSequenceResult);
        // An invalid session and the indicatesS3Bug case get a single replay after one wait; a
        // connect failure may get several.
        if (apduSequenceResult.errorCode() == SecureElementError.SECURE_ELEMENT_INVALID_SESSION
                || apduSequenceResult.errorCode() == SecureElementError.SECURE_ELEMENT_CONNECT_FAILED
                || indicatesS3Bug(apduSequenceResult)) {
            apduSequenceResult = retryApduSequence(sequence, apduSequenceResult);
        }

        return apduSequenceResult;
    }

    /**
     * @return the secure element connection
     */
    protected SecureElementConnection secureElementConnection() {
        return secureElementConnection;
    }

    /**
     * Package-private. Replaces the sleep interval and the limit on the waited total used by
     * retryApduSequence, both in milliseconds.
     */
    void setWaitIimes(int waitTimeInterval, int maxWaitTime) {
        this.waitTimeInterval = waitTimeInterval;
        this.maxWaitTime = maxWaitTime;
    }

    /**
     * {@inheritDoc}
     */
    public String ssdDiversificationData() {
        return secureElementConnection.getSsdDiversificationData();
    }

    /**
     * {@inheritDoc}
     */
    public SecureElementConnection.UninstallResult uninstall(AsynchronousUninstallParameters params) {
        SecureElementConnection.UninstallResult result;
        try {
            // Exceptions from the connection are logged and reported as FAILED instead of thrown,
            // so callers only see the result value.
            result = secureElementConnection.uninstall(params);
        } catch (Exception e) {
            LOGGER.error("Uninstall failed", e);
            result = SecureElementConnection.UninstallResult.FAILED;
        }
        return result;
    }

    protected void verifySessionsInactive() {
        // A session that was never opened, or that has been closed, lets the next open go ahead.
        if (currentSession != null && currentSession.isSessionOpen()) {
            LOGGER.warn("Verify session inactive: Secure element session is open, throwing API exception");
            throw new ApiException(MobileKeysErrorCode.API_IS_BUSY);
        }
    }
}
