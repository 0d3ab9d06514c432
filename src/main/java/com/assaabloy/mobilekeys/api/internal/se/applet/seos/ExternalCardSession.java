/*
 * Opens key sessions on a card reached through a secure element connection; every other
 * SeosSession operation throws ApiException with ENDPOINT_PERMISSION_DENIED. The three
 * openMobileKeySession overloads all end in the three-argument form. That form builds
 * SessionParams and establishes a card session through a SeosSessionFactory built on the same
 * connection given to the base class. It then selects the key's ADF with privacy and, only when an
 * authentication token is present, runs a challenge followed by mutual authentication. Each
 * command result passes through assertResultSuccess, and failures are mapped to
 * MobileKeysException codes before the wrapped key session is returned.
 */
package com.assaabloy.mobilekeys.api.internal.se.applet.seos;

import com.assaabloy.seos.apdu.Session2;
import com.assaabloy.seos.apdu.SeosSessionFactory;
import com.assaabloy.seos.apdu.Selection;
import com.assaabloy.seos.apdu.SessionParams;
import com.assaabloy.a.a.commands.SeosCommands2;
import com.assaabloy.a.a.commands.CommandResult;
import com.assaabloy.seos.SeosException;
import com.assaabloy.a.a.keys.AuthenticationKey;
import com.assaabloy.a.a.keys.DisabledPrivacyKey;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeyIdentifier;
import com.assaabloy.mobilekeys.api.MobileKeyUsage;
import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.se.applet.ApduSessionImpl;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.AuthenticationToken;
import com.assaabloy.mobilekeys.api.session.MobileKeySession;
import com.assaabloy.mobilekeys.api.session.MobilePrivacyToken;
import com.assaabloy.mobilekeys.api.session.PrivacyToken;
import com.assaabloy.mobilekeys.api.session.SeosSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SEOS session on an external card. Only opening a MobileKey session is supported;
 * all other operations throw an ApiException.
 */
public class ExternalCardSession extends ApduSessionImpl implements SeosSession {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalCardSession.class);

    /**
     * Shared by every unsupported operation, so callers get a permission error rather than a
     * partial result.
     */
    private static final MobileKeysErrorCode NOT_AVAILABLE_ERROR = 
            MobileKeysErrorCode.ENDPOINT_PERMISSION_DENIED;
    
    /**
     * Each openMobileKeySession call establishes a new card session through this factory; it is
     * built on the same connection passed to super.
     */
    private final SeosSessionFactory connection;
    
    public ExternalCardSession(
            SecureElementConnection applet,
            byte[] appletId) throws IOException {
        
        super(applet, appletId);
        
        connection = new SeosSessionFactory(applet);
    }
    
    private void logException(String operation, Exception e) {
        LOGGER.warn(operation + " failed with " + 
                e.getClass().getSimpleName() + ": " + e.getMessage(), e);
    }
    
    /**
     * The identifier value is read as a hex string, and its bytes form the OID; for example
     * "2B0601" becomes the three bytes 0x2B, 0x06, 0x01.
     */
    private Oid oidFromIdentifier(MobileKeyIdentifier mobileKeyIdentifier) {
        byte[] oid = HexUtils.toBytes(mobileKeyIdentifier.value());
        return new Oid(oid);
    }

    @Override
    public void activateContactless() {
        throw new ApiException(NOT_AVAILABLE_ERROR);
    }

    @Override
    public void activateContactlessOneTime() {
        throw new ApiException(NOT_AVAILABLE_ERROR);
    }

    @Override
    public void activateMobileKey(MobileKeyIdentifier mobileKeyIdentifier) {
        throw new ApiException(NOT_AVAILABLE_ERROR);
    }

    /**
     * Only status FAILED throws; any other status returns without looking at the status word. A
     * null status word is logged as "unknown" and is still passed to fromStatusWord.
     */
    public void assertResultSuccess(CommandResult result, String command) throws MobileKeysException {
        if (result.status() == CommandResult.Status.FAILED) {

            LOGGER.warn(command + " failed with " + "StatusWord: " 
                    + (result.statusWord() != null 
                    ? result.statusWord().toHexString() : "unknown"));

            throw new MobileKeysException(MobileKeysErrorCode.fromStatusWord(result.statusWord()));
        }
    }

    @Override
    public void deactivateContactless() {
        throw new ApiException(NOT_AVAILABLE_ERROR);
    }

    @Override
    public void deactivateMobileKey(MobileKeyIdentifier mobileKeyIdentifier) {
        throw new ApiException(NOT_AVAILABLE_ERROR);
    }

    @Override
    public void disablePassword() {
        throw new ApiException(NOT_AVAILABLE_ERROR);
    }

    @Override
    public void enablePassword(String newPassword) {
        throw new ApiException(NOT_AVAILABLE_ERROR);
    }

    @Override
    public EndpointInfo getEndpointInfo() {
        throw new ApiException(NOT_AVAILABLE_ERROR);
    }

    @Override
    public MobileKeyIdentifier getLastFailedKeySelection() {
        throw new ApiException(NOT_AVAILABLE_ERROR);
    }

    @Override
    public MobileKeyUsage getLastUsedKey() {
        throw new ApiException(NOT_AVAILABLE_ERROR);
    }

    @Override
    public boolean isContactlessActive() {
        throw new ApiException(NOT_AVAILABLE_ERROR);
    }

    @Override
    public List<MobileKey> listChangedMobileKeys() {
        throw new ApiException(NOT_AVAILABLE_ERROR);
    }

    @Override
    public List<MobileKey> listMobileKeys() {
        throw new ApiException(NOT_AVAILABLE_ERROR);
    }

    @Override
    public MobileKeySession openMobileKeySession(
            MobileKeyIdentifier mobileKeyIdentifier)
            throws MobileKeysException {

        // No authentication token means the mutual authentication steps below are skipped.
        return openMobileKeySession(mobileKeyIdentifier, null);
    }

    @Override
    public MobileKeySession openMobileKeySession(
            MobileKeyIdentifier mobileKeyIdentifier,
            AuthenticationToken authToken)
            throws MobileKeysException {

        // A fresh MobilePrivacyToken supplies the privacy keyset for the ADF select when the
        // caller passes none.
        return openMobileKeySession(
                mobileKeyIdentifier, authToken, new MobilePrivacyToken());
    }

    @Override
    public MobileKeySession openMobileKeySession(
            MobileKeyIdentifier mobileKeyIdentifier,
            AuthenticationToken authenticationToken,
            PrivacyToken privacyToken) throws MobileKeysException {

        try {
            SessionParams params;
            // Both branches select the GDF with a DisabledPrivacyKey on keyset 0; only a token
            // adds its authentication keyset, and secure messaging stays on unless the token turns
            // it off.
            if (authenticationToken != null) {
                SessionParams.SessionParamsBuilder paramsBuilder = new SessionParams.SessionParamsBuilder()
                        .setSelection(Selection.selectGdf())
                        .setPrivacyKeyset(new DisabledPrivacyKey(KeysetId.KEY_0))
                        .setAuthenticationKeyset(authenticationToken.getAuthenticationKeyset());

                if (!authenticationToken.useSecureMessaging()) {
                    paramsBuilder.disableSecureMessaging();
                }
                params = paramsBuilder.build();
            } else {
                SessionParams.SessionParamsBuilder paramsBuilder = new SessionParams.SessionParamsBuilder()
                        .setSelection(Selection.selectGdf())
                        .setPrivacyKeyset(new DisabledPrivacyKey(KeysetId.KEY_0));

                params = paramsBuilder.build();
            }

            Session2 cardSession = connection.establishSession(params);


            // This select must run first, because its SelectionResult is an input to mutual
            // authentication below.
            CommandResult privacySelectResult = cardSession.execute(
                    SeosCommands2.extendedSelectAdfWithPrivacy(
                            privacyToken.getPrivacyKeyset(),
                            oidFromIdentifier(mobileKeyIdentifier)));

            assertResultSuccess(privacySelectResult, "extendedSelectAdfWithPrivacy");

            if (authenticationToken != null) {
                AuthenticationKey authenticationKeyset = authenticationToken.getAuthenticationKeyset();

                // Challenge and mutual authentication run in this order, and each result is
                // checked before the next step, so a failed status stops the sequence with a code
                // taken from that status word.
                CommandResult getChallengeResult = cardSession.execute(
                        SeosCommands2.generalAuthenticateGetChallenge(
                                authenticationKeyset));

                assertResultSuccess(getChallengeResult, "generalAuthenticateGetChallenge");

                // The response data is cast to byte[] and SelectionResult; a ClassCastException
                // here would fall through to the final catch and surface as UNKNOWN_ERROR.
                CommandResult gaMutualAuthResult = cardSession.execute(
                        SeosCommands2.generalAuthenticateMutualAuthentication(
                                authenticationKeyset,
                                (byte[]) getChallengeResult.responseData(),
                                (SelectionResult) privacySelectResult.responseData(),
                                false));

                assertResultSuccess(gaMutualAuthResult, "generalAuthenticateMutualAuthentication");
            }

            // The key session wraps the card session, and its close is replaced with
            // markClosedNoDeselect instead of the inherited close.
            return new SeosKeySession(cardSession, null) {
                @Override
                public void close() {
                    markClosedNoDeselect();
                }
            };

        } catch (SeosException e) {
            // A SeosException from establishing the session or from any command becomes
            // SECURE_ELEMENT_ERROR, logged under the label "activateMobileKey".
            logException("activateMobileKey", e);
            throw new MobileKeysException(MobileKeysErrorCode.SECURE_ELEMENT_ERROR, e);
        } catch (MobileKeysException e) {
            // A failed status from assertResultSuccess keeps its own error code.
            throw e;
        } catch (Exception e) {
            // Everything else is rewrapped with UNKNOWN_ERROR, with the original kept as the
            // cause.
            logException("activateMobileKey", e);
            throw new MobileKeysException(MobileKeysErrorCode.UNKNOWN_ERROR, e);
        }
    }
}
