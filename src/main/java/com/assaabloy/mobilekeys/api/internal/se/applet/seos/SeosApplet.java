/*
 * Drives the Seos applet over a secure element connection. openSeosSession selects the applet AID,
 * builds SessionParams from the optional authentication token, establishes a card session and
 * wraps it in a global session, which it keeps as the current session. isApiPasswordRequired opens
 * a short-lived session to read endpoint parameters, then closes it. The object's monitor guards
 * the current session: opening and password checks fail with API_IS_BUSY while it is open,
 * processApduSequence waits on the monitor until it closes, and onKeySessionClosed wakes those
 * waiters.
 */
package com.assaabloy.mobilekeys.api.internal.se.applet.seos;

import com.assaabloy.seos.apdu.Session2;
import com.assaabloy.seos.apdu.SeosSessionFactory;
import com.assaabloy.seos.apdu.Selection;
import com.assaabloy.seos.apdu.SessionException;
import com.assaabloy.seos.apdu.SessionParams;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.apdu.StatusWord;
import com.assaabloy.a.a.commands.CommandResult;
import com.assaabloy.a.a.commands.SeosCommands;
import com.assaabloy.a.a.commands.TaggedField;
import com.assaabloy.seos.SeosConstants;
import com.assaabloy.seos.SeosException;
import com.assaabloy.a.a.keys.DisabledPrivacyKey;
import com.assaabloy.a.a.keys.NullPrivacyKey;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequence;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequenceResult;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementError;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementException;
import com.assaabloy.mobilekeys.api.internal.se.applet.AbstractSecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.internal.util.FileVersionReader;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.AuthenticationToken;
import com.assaabloy.mobilekeys.api.session.SeosSession;
import com.assaabloy.mobilekeys.api.session.SessionBase;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosApplet extends AbstractSecureElementApplet {

    /**
     * In milliseconds; used both as the single wait limit and, times 0.99 (4950 ms), as the
     * overall deadline in processApduSequence.
     */
    private static final int MAX_SESSION_TIMEOUT = 5000;

    private static final Logger LOGGER = LoggerFactory.getLogger(SeosApplet.class);

    /**
     * Null until openSeosSession succeeds and cleared by onConnectionClosed; while it is open,
     * verifySessionsInactive throws and processApduSequence waits.
     */
    private SessionBase secureElementSession;
    private final SeosSessionFactory connection;

    private SecureElementConnection secureElementConnection;
    private final boolean avoidChaining;
    /**
     * Read once at construction and handed to each global session.
     */
    private final String mobileKeysApiVersion;

    public SeosApplet(
        SecureElementConnection secureElementInterface, boolean avoidChaining) {

        super(secureElementInterface);

        connection = new SeosSessionFactory(secureElementInterface);

        this.secureElementConnection = secureElementInterface;

        this.avoidChaining = avoidChaining;

        this.mobileKeysApiVersion = getApiVersion();
    }

    /**
     * Accepts null so cleanup paths can run before a card session exists.
     */
    private void closeSeosSession(Session2 cardSession) {
        if (cardSession != null) {
            cardSession.close();
        }
    }

    private String getApiVersion() {
        return new FileVersionReader().getApiVersion();
    }

    @Override
    public byte[] getAid() {

        return SeosConstants.getSeosAppletAid();
    }

    @Override
    public synchronized boolean isApiPasswordRequired() {

        LOGGER.debug("isApiPasswordRequired");

        // Fails with API_IS_BUSY before touching the card if a session is open.
        verifySessionsInactive();

        Session2 cardSession = null;

        try {
            ApduResponse selectResponse = secureElementConnection.select(getAid());
            // Any status other than NO_ERROR is carried inside the SecureElementException.
            if (selectResponse.status() != StatusWord.NO_ERROR) {
                LOGGER.debug("Select AID {} failed with statusword {}",
                        HexUtils.toHex(getAid()), selectResponse.status().toHexString());

                throw new SecureElementException(
                        SecureElementError.SECURE_ELEMENT_CONNECT_FAILED, null, null, selectResponse.status());
            }

            try {
                SessionParams params = new SessionParams.SessionParamsBuilder()
                        .setSelection(Selection.selectGdf())
                        .setPrivacyKeyset(new DisabledPrivacyKey(KeysetId.KEY_0))
                        .build();
                cardSession = connection.establishSession(params);
            } catch (SessionException e) {
                throw new ApiException(MobileKeysErrorCode.SECURE_ELEMENT_ERROR, e);
            } catch (SeosException e) {
                throw new ApiException(MobileKeysErrorCode.SECURE_ELEMENT_ERROR, e);
            }

            // A password is required exactly when ENDPOINT_PARAMETERS comes back without response
            // data; an empty result yields true.
            CommandResult commandResult = cardSession.execute(
                    SeosCommands.getSeosObject(TaggedField.ENDPOINT_PARAMETERS));


            return !commandResult.hasResponseData();

        } catch (IOException e) {
            throw new SecureElementException(
                    SecureElementError.SECURE_ELEMENT_CONNECT_FAILED, e);
        } finally {
            // Runs on both return and throw, so the temporary session and the connection are
            // closed either way.
            secureElementConnection.close();
            closeSeosSession(cardSession);
        }
    }

    @Override
    protected synchronized void onConnectionClosed() {

        LOGGER.debug("onConnectionClosed");

        // Clearing the reference lets later busy checks pass.
        secureElementSession = null;
    }

    public synchronized void onKeySessionClosed() {

        LOGGER.debug("onKeySessionClosed");

        // notifyAll runs in finally so waiters in processApduSequence wake even if close throws;
        // the method is synchronized because notifyAll requires holding the monitor.
        try {
            secureElementConnection.close();
        } finally {
            notifyAll();
        }
    }

    @Override
    public synchronized SeosSession openSeosSession(AuthenticationToken authToken) {

        LOGGER.debug("Opening Seos Session");

        verifySessionsInactive();

        Session2 cardSession = null;

        try {
            ApduResponse selectResponse = secureElementConnection.select(getAid());
            if (selectResponse.status() != StatusWord.NO_ERROR) {
                LOGGER.debug("Select AID {} failed with statusword {}",
                        HexUtils.toHex(getAid()), selectResponse.status().toHexString());

                secureElementConnection.close();

                throw new SecureElementException(
                        SecureElementError.SECURE_ELEMENT_CONNECT_FAILED, null, null, selectResponse.status());
            }

            LOGGER.debug("AuthToken null? {}", (authToken == null ? "YES" : "NO"));

            SessionParams params;
            // With a token, its authentication keyset is used and secure messaging can be turned
            // off. Without one, a NullPrivacyKey is used instead of the DisabledPrivacyKey used
            // elsewhere.
            if (authToken != null) {

                LOGGER.debug("Auth token key ref: {}", HexUtils.toHex(authToken.getAuthenticationKeyset().keyReference()));

                SessionParams.SessionParamsBuilder paramsBuilder = new SessionParams.SessionParamsBuilder()
                        .setSelection(Selection.selectGdf())
                        .setPrivacyKeyset(new DisabledPrivacyKey(KeysetId.KEY_0))
                        .setAuthenticationKeyset(authToken.getAuthenticationKeyset());

                if (!authToken.useSecureMessaging()) {
                    paramsBuilder.disableSecureMessaging();
                }
                params = paramsBuilder.build();
            } else {
                SessionParams.SessionParamsBuilder paramsBuilder = new SessionParams.SessionParamsBuilder()
                        .setSelection(Selection.selectGdf())
                        .setPrivacyKeyset(new NullPrivacyKey());

                params = paramsBuilder.build();
            }

            cardSession = connection.establishSession(params);

            SeosGlobalSession seosSession;
            // avoidChaining picks the global session variant built for cards that should not
            // receive chained commands.
            if (avoidChaining) {
                seosSession =
                    new SeosNoChainingGlobalSession(this, cardSession, authToken, mobileKeysApiVersion);
            }
            else {
                seosSession =
                        new SeosGlobalSession(this, cardSession, authToken, mobileKeysApiVersion);
            }

            // Recording the session makes later opens, password checks and APDU sequences see the
            // applet as busy.
            secureElementSession = seosSession;

            return seosSession;
        } catch (SecureElementException e) {
            // Keeps its own error, such as the failed select's status word.
            closeSeosSession(cardSession);
            secureElementConnection.close();
            throw e;
        } catch (IllegalStateException e) {
            LOGGER.error("Open session failed with IllegalStateException: " + e.getMessage());
            closeSeosSession(cardSession);
            secureElementConnection.close();
            throw new ApiException(MobileKeysErrorCode.SECURE_ELEMENT_ERROR, e.getMessage());
        } catch (SeosException e) {
            LOGGER.error("Open session failed with SeosException: " + e.getMessage(), e);
            closeSeosSession(cardSession);
            secureElementConnection.close();
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_ERROR, e);
        } catch (IOException e) {
            LOGGER.error("Open session failed with IOException: " + e.getMessage(), e);
            secureElementConnection.close();
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_CONNECT_FAILED, e);
        } catch (SecurityException e) {
            LOGGER.error("Open session failed with SecurityException: " + e.getMessage(), e);
            closeSeosSession(cardSession);
            secureElementConnection.close();
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_CONNECT_FAILED, e);
        } catch (Exception e) {
            LOGGER.error("Open session failed with unknown exception: " + e.getMessage(), e);
            closeSeosSession(cardSession);
            secureElementConnection.close();
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_ERROR, e);
        }
    }

    @Override
    public synchronized ApduSequenceResult processApduSequence(ApduSequence sequence) {

        LOGGER.debug("processApduSequence");

        long startTime = System.currentTimeMillis();
        // wait releases the monitor so onKeySessionClosed can run, and the loop rechecks the
        // session because a wake-up does not prove it closed. The deadline is checked only after
        // each wait. For example, if the wait is notified at 3000 ms while the session is still
        // open, the thread waits another 5000 ms, and at about 8000 ms the elapsed time exceeds
        // 4950, so API_IS_BUSY is thrown.
        while (secureElementSession != null && secureElementSession.isSessionOpen()) {

            try {
                wait(MAX_SESSION_TIMEOUT);

                if (System.currentTimeMillis() - startTime > MAX_SESSION_TIMEOUT * 0.99) {
                    throw new ApiException(MobileKeysErrorCode.API_IS_BUSY);
                }
            } catch (InterruptedException e) {
                // An interrupt is reported as busy, with the InterruptedException as the cause.
                throw new ApiException(MobileKeysErrorCode.API_IS_BUSY, e);
            }
        }

        // Runs with the monitor held, so the synchronized open methods cannot start a session
        // during the sequence.
        return super.processApduSequence(sequence);
    }

    @Override
    protected synchronized void verifySessionsInactive() {

        // The base checks run first, then this class checks its own Seos session.
        super.verifySessionsInactive();

        if (secureElementSession != null && secureElementSession.isSessionOpen()) {

            LOGGER.warn("Verify session inactive: Secure element session is open, throwing API exception");

            throw new ApiException(MobileKeysErrorCode.API_IS_BUSY);
        }
    }
}
