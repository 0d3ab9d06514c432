/*
 * Exposes global operations on a Seos applet over one shared Session2: listing keys, enabling and
 * disabling keys, switching contactless selection, setting the PIN, and reading endpoint and usage
 * data. Most operations are anonymous SessionMethodTemplate subclasses. Each doWork builds a
 * SeosCommand, executes it, and wraps the CommandResult with a converted value in a WorkResult.
 * run first checks that the session is open and that no key session is active, then asserts
 * success and maps failures to MobileKeysException. openMobileKeySession reselects the same
 * Session2 onto one key's ADF and hands it to a SeosKeySession, so global operations are refused
 * until that key session closes. Contactless state is cached from selection results and command
 * outcomes, which can save a selection round trip.
 */
package com.assaabloy.mobilekeys.api.internal.se.applet.seos;

import com.assaabloy.seos.apdu.Selection;
import com.assaabloy.seos.apdu.Session2;
import com.assaabloy.seos.apdu.SessionException;
import com.assaabloy.seos.apdu.SessionParams;
import com.assaabloy.apdu.StatusWord;
import com.assaabloy.a.a.commands.CommandResult;
import com.assaabloy.a.a.commands.SeosCommand;
import com.assaabloy.a.a.commands.SeosCommands;
import com.assaabloy.a.a.commands.SeosCommands2;
import com.assaabloy.a.a.commands.TaggedField;
import com.assaabloy.seos.SeosException;
import com.assaabloy.a.a.keys.DisabledPrivacyKey;
import com.assaabloy.seos.objects.AuthenticationInfo;
import com.assaabloy.seos.objects.AuthenticationKey;
import com.assaabloy.seos.objects.EndpointParams;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.LastAccessedDisabledAdf;
import com.assaabloy.seos.objects.Metadata;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.PinKeyset;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.mobilekeys.api.CardTechnology;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeyIdentifier;
import com.assaabloy.mobilekeys.api.MobileKeyUsage;
import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.CommandResultAssertion;
import com.assaabloy.mobilekeys.api.session.AuthenticationToken;
import com.assaabloy.mobilekeys.api.session.MobileKeySession;
import com.assaabloy.mobilekeys.api.session.MobilePrivacyToken;
import com.assaabloy.mobilekeys.api.session.PrivacyToken;
import com.assaabloy.mobilekeys.api.session.SeosSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosGlobalSession extends SeosSessionBase implements SeosSession {

    private static final Logger LOGGER = LoggerFactory.getLogger(SeosGlobalSession.class);

    /**
     * Tri-state cache of whether contactless selection is enabled. It is true or false when known
     * from a selection result or a successful enable or disable, and null when unknown, which
     * forces isContactlessActive to query the applet.
     */
    private Boolean cachedContactlessEnabled;
    /**
     * Token given at construction. It is passed to every key session this object opens, and the
     * key session uses it to rebuild the global selection when it closes.
     */
    private final AuthenticationToken sessionPinToken;
    /**
     * Most recently opened key session. It is kept so that global operations can be refused while
     * it is open and so that close can mark it closed. It is never cleared, only checked with
     * isSessionOpen.
     */
    private SeosKeySession mobileKeySession;
    private final String mobileKeysApiVersion;

    public SeosGlobalSession(SeosApplet sessionFactory,
							 Session2 session,
							 AuthenticationToken authenticationToken,
							 String mobileKeysApiVersion) {
        super(sessionFactory, session);
        sessionPinToken = authenticationToken;
        this.mobileKeysApiVersion = mobileKeysApiVersion;
        // Seeds the cache from the selection that opened the session, so an early
        // isContactlessActive call may need no command at all.
        cacheContactlessEnabledFromSelectionResult(session().selectionResult());
    }

    /**
     * Leaves the cache untouched when the selection result or its selected ADF is null, so a
     * missing response never erases a previously known state.
     */
    private void cacheContactlessEnabledFromSelectionResult(SelectionResult selectionResult) {
        if (selectionResult != null) {
            if (selectionResult.selectedAdf() != null) {
                switch (selectionResult.selectedAdf().oidState()) {
                    case ENABLED:
                        cachedContactlessEnabled = true;
                        break;
                    case DISABLED:
                        cachedContactlessEnabled = false;
                        break;
                    default:
                        // Any state other than ENABLED or DISABLED, such as ENABLED_ONE_USE, is
                        // not mapped to a boolean, so the cache is reset to unknown.
                        cachedContactlessEnabled = null;
                        break;
                }
            }
        }
    }

    /**
     * Converts the applet's OID-to-metadata map into MobileKey objects in the map's iteration
     * order. An empty map yields an empty list.
     */
    private List<MobileKey> createMobileKeys(Map<Oid, Metadata> oidMetadataMap) {
        List<MobileKey> mobileKeys = new LinkedList<MobileKey>();
        for (Map.Entry<Oid, Metadata> entry : oidMetadataMap.entrySet()) {
            mobileKeys.add(new MobileKey(entry.getKey(), entry.getValue()));
        }
        return mobileKeys;
    }

    /**
     * The identifier value is a hex string whose decoded bytes form the OID. For example, "0A1B"
     * becomes the two bytes 0x0A and 0x1B.
     */
    private Oid oidFromIdentifier(MobileKeyIdentifier mobileKeyIdentifier) {
        return new Oid(HexUtils.toBytes(mobileKeyIdentifier.value()));
    }

    /**
     * Throws API_KEY_SESSION_ACTIVE while a key session holds the shared Session2 selected on a
     * key ADF. A closed or never-opened key session passes the check.
     */
    private void verifyMobileKeySessionInactive() throws MobileKeysException {
        if (mobileKeySession != null && mobileKeySession.isSessionOpen()) {
            throw new MobileKeysException(MobileKeysErrorCode.API_KEY_SESSION_ACTIVE);
        }
    }

    @Override
    public void activateContactless() throws MobileKeysException {
        new SessionMethodTemplate<Void>("activateContactless") {
            @Override
            public WorkResult<Void> doWork() {
                SeosCommand<Void> command = SeosCommands.globalEnableDisableAdfSelection(Oid.OidState.ENABLED);
                CommandResult<Void> commandResult = session().execute(command);
                if (commandResult.status() == CommandResult.Status.SUCCESS) {
                    // The cache changes only after a successful command. On failure it keeps its
                    // previous value and run raises the error from the status assertion.
                    cachedContactlessEnabled = true;
                }
                return new WorkResult<Void>(commandResult, null);
            }
        }.run();
    }

    @Override
    public void activateContactlessOneTime() throws MobileKeysException {
        new SessionMethodTemplate<Void>("activateContactlessOneTime") {
            @Override
            public WorkResult<Void> doWork() {
                SeosCommand<Void> command = SeosCommands.globalEnableDisableAdfSelection(Oid.OidState.ENABLED_ONE_USE);
                CommandResult<Void> commandResult = session().execute(command);
                if (commandResult.status() == CommandResult.Status.SUCCESS) {
                    // ENABLED_ONE_USE has no boolean mapping in the cache logic, so the state
                    // becomes unknown and the next isContactlessActive call queries the applet.
                    cachedContactlessEnabled = null;
                }
                return new WorkResult<Void>(commandResult, null);
            }
        }.run();
    }

    @Override
    public void activateMobileKey(final MobileKeyIdentifier mobileKeyIdentifier) throws MobileKeysException {
        new SessionMethodTemplate<Void>("activateMobileKey") {
            @Override
            public WorkResult<Void> doWork() {
                // Enables only the ADF identified by this key's OID. Unlike the contactless calls,
                // it does not touch cachedContactlessEnabled.
                SeosCommand<Void> command = SeosCommands.enableDisableAdf(oidFromIdentifier(mobileKeyIdentifier), true);
                CommandResult<Void> commandResult = session().execute(command);
                return new WorkResult<Void>(commandResult, null);
            }
        }.run();
    }

    @Override
    public void close() {
        // An open key session is only marked closed, with no reselect, because super.close shuts
        // the shared Session2 immediately afterwards. A later close call on the key session then
        // finds it closed and sends nothing over the channel.
        if (mobileKeySession != null && mobileKeySession.isSessionOpen()) {
            mobileKeySession.markClosedNoDeselect();
        }
        super.close();
    }

    @Override
    public void deactivateContactless() throws MobileKeysException {
        new SessionMethodTemplate<Void>("deactivateContactless") {
            @Override
            public WorkResult<Void> doWork() {
                SeosCommand<Void> command = SeosCommands.globalEnableDisableAdfSelection(Oid.OidState.DISABLED);
                CommandResult<Void> commandResult = session().execute(command);
                if (commandResult.status() == CommandResult.Status.SUCCESS) {
                    cachedContactlessEnabled = false;
                }
                return new WorkResult<Void>(commandResult, null);
            }
        }.run();
    }

    @Override
    public void deactivateMobileKey(final MobileKeyIdentifier mobileKeyIdentifier) throws MobileKeysException {
        new SessionMethodTemplate<Void>("deactivateMobileKey") {
            @Override
            public WorkResult<Void> doWork() {
                SeosCommand<Void> command = SeosCommands.enableDisableAdf(oidFromIdentifier(mobileKeyIdentifier), false);
                CommandResult<Void> commandResult = session().execute(command);
                return new WorkResult<Void>(commandResult, null);
            }
        }.run();
    }

    @Override
    public void disablePassword() throws MobileKeysException {
        new SessionMethodTemplate<Void>("disablePassword") {
            @Override
            public WorkResult<Void> doWork() {
                // Writes PIN keyset KEY_1 with contact access only, optional secure messaging and
                // the optional flag set, using a fixed literal PIN. enablePassword writes the same
                // keyset shape with the optional flag cleared and the caller's password.
                AuthenticationKey authKey = new AuthenticationKey.AuthenticationKeyBuilder()
                        .withContact(true)
                        .withContactless(false)
                        .withOptionalSecureMessaging()
                        .withOptional(true)
                        .build();
                PinKeyset pinKeyset = new PinKeyset(KeysetId.KEY_1, authKey, "0000".toCharArray());
                SeosCommand<Void> command = SeosCommands.putSeosObject(pinKeyset);
                CommandResult<Void> commandResult = session().execute(command);
                return new WorkResult<Void>(commandResult, null);
            }
        }.run();
    }

    @Override
    public void enablePassword(final String newPassword) throws MobileKeysException {
        new SessionMethodTemplate<Void>("enablePassword") {
            @Override
            public WorkResult<Void> doWork() {
                AuthenticationKey authKey = new AuthenticationKey.AuthenticationKeyBuilder()
                        .withContact(true)
                        .withContactless(false)
                        .withOptionalSecureMessaging()
                        .withOptional(false)
                        .build();
                // newPassword is not checked here. A null value throws NullPointerException, which
                // run's generic catch wraps as UNKNOWN_ERROR.
                PinKeyset pinKeyset = new PinKeyset(KeysetId.KEY_1, authKey, newPassword.toCharArray());
                SeosCommand<Void> command = SeosCommands.putSeosObject(pinKeyset);
                CommandResult<Void> commandResult = session().execute(command);
                return new WorkResult<Void>(commandResult, null);
            }
        }.run();
    }

    @Override
    public EndpointInfo getEndpointInfo() throws MobileKeysException {
        return new SessionMethodTemplate<EndpointInfo>("getEndpointInfo") {
            @Override
            public WorkResult<EndpointInfo> doWork() throws MobileKeysException {
                SeosCommand<EndpointParams> command = SeosCommands.getSeosObject(TaggedField.ENDPOINT_PARAMETERS);
                CommandResult<EndpointParams> commandResult = session().execute(command);
                // The assertion runs inside doWork, before the response is read, so a failed
                // status throws instead of building from missing data. run then asserts again on
                // the same result.
                CommandResultAssertion.assertSuccess(commandResult, "getEndpointInfo", SeosGlobalSession.class);
                // A successful status with no payload is reported as ENDPOINT_PERMISSION_DENIED
                // rather than producing an EndpointInfo from nothing.
                if (!commandResult.hasResponseData()) {
                    throw new MobileKeysException(MobileKeysErrorCode.ENDPOINT_PERMISSION_DENIED);
                }
                // Combines the endpoint parameters with the session's current selection result and
                // the API version string given at construction.
                EndpointInfo endpointInfo = new EndpointInfo(commandResult.responseData(), session().selectionResult(), mobileKeysApiVersion);
                return new WorkResult<EndpointInfo>(commandResult, endpointInfo);
            }
        }.run();
    }

    @Override
    public MobileKeyIdentifier getLastFailedKeySelection() throws MobileKeysException {
        return new SessionMethodTemplate<MobileKeyIdentifier>("getLastFailedKeySelection") {
            @Override
            public WorkResult<MobileKeyIdentifier> doWork() throws MobileKeysException {
                SeosCommand<LastAccessedDisabledAdf> command = SeosCommands.getSeosObject(TaggedField.LAST_ACCESSED_DISABLED_ADF);
                CommandResult<LastAccessedDisabledAdf> commandResult = session().execute(command);
                CommandResultAssertion.assertSuccess(commandResult, "getLastFailedKeySelection", SeosGlobalSession.class);
                // The response may carry no disabled OID. A null OID becomes an identifier with a
                // null value rather than an error.
                Oid oid = commandResult.responseData().lastAccessedDisabledOid();
                MobileKeyIdentifier mobileKeyIdentifier = new MobileKeyIdentifier(oid != null ? oid.dataAsHex() : null, CardTechnology.SEOS);
                return new WorkResult<MobileKeyIdentifier>(commandResult, mobileKeyIdentifier);
            }
        }.run();
    }

    @Override
    public MobileKeyUsage getLastUsedKey() throws MobileKeysException {
        return new SessionMethodTemplate<MobileKeyUsage>("getLastUsedKey") {
            @Override
            public WorkResult<MobileKeyUsage> doWork() throws MobileKeysException {
                SeosCommand<AuthenticationInfo> command = SeosCommands.getSeosObject(TaggedField.LAST_AUTHENTICATION_INFO);
                CommandResult<AuthenticationInfo> commandResult = session().execute(command);
                CommandResultAssertion.assertSuccess(commandResult, "getLastUsedKey", SeosGlobalSession.class);
                Oid oid = commandResult.responseData().lastAuthenticatedOid();
                // Uses the same null handling as getLastFailedKeySelection. This identifier is
                // built without a card technology and is paired with the applet's authentication
                // counter.
                MobileKeyUsage mobileKeyUsage = new MobileKeyUsage(new MobileKeyIdentifier(oid != null ? oid.dataAsHex() : null), commandResult.responseData().authenticationCounter());
                return new WorkResult<MobileKeyUsage>(commandResult, mobileKeyUsage);
            }
        }.run();
    }

    @Override
    public boolean isContactlessActive() throws MobileKeysException {
        // A cached value is returned directly: no command is sent, and the open-session and
        // key-session checks in run are skipped.
        return (cachedContactlessEnabled != null)
                ? cachedContactlessEnabled
                : new SessionMethodTemplate<Boolean>("isContactlessActive") {
            @Override
            public WorkResult<Boolean> doWork() {
                try {
                    // Selects the global data file with privacy disabled on KEY_0, refreshes the
                    // cache from the response, and answers from the selected ADF's active flag. A
                    // SeosException from the select is swallowed and answered as false, using a
                    // NO_ERROR result in place of the failed command's result.
                    SeosCommand<SelectionResult> command = SeosCommands2.selectGdfWithPrivacy(new DisabledPrivacyKey(KeysetId.KEY_0));
                    CommandResult<SelectionResult> commandResult = session().execute(command);
                    cacheContactlessEnabledFromSelectionResult(commandResult.responseData());
                    // No response data yields false. cacheContactlessEnabledFromSelectionResult
                    // has already ignored a null response, so the cache stays as it was.
                    return new WorkResult<Boolean>(commandResult,
                            commandResult.hasResponseData() && commandResult.responseData().selectedAdf().active());
                } catch (SeosException ignored) {
                    // in case select fails return false
                    return new WorkResult<Boolean>(new CommandResult<SelectionResult>(StatusWord.NO_ERROR), false);
                }
            }
        }.run();
    }

    @Override
    public List<MobileKey> listChangedMobileKeys() throws MobileKeysException {
        return new SessionMethodTemplate<List<MobileKey>>("listChangedMobileKeys") {
            @Override
            public WorkResult<List<MobileKey>> doWork() throws MobileKeysException {
                // Identical to listMobileKeys except that true is passed as listAdf's second
                // argument.
                SeosCommand<Map<Oid, Metadata>> command = SeosCommands.listAdf(true, true);
                CommandResult<Map<Oid, Metadata>> commandResult = session().execute(command);
                CommandResultAssertion.assertSuccess(commandResult, "listChangedMobileKeys", SeosGlobalSession.class);
                List<MobileKey> mobileKeys = createMobileKeys(commandResult.responseData());
                return new WorkResult<List<MobileKey>>(commandResult, mobileKeys);
            }
        }.run();
    }

    @Override
    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        return new SessionMethodTemplate<List<MobileKey>>("listMobileKeys") {
            @Override
            public WorkResult<List<MobileKey>> doWork() throws MobileKeysException {
                SeosCommand<Map<Oid, Metadata>> command = SeosCommands.listAdf(true, false);
                CommandResult<Map<Oid, Metadata>> commandResult = session().execute(command);
                CommandResultAssertion.assertSuccess(commandResult, "listMobileKeys", SeosGlobalSession.class);
                List<MobileKey> mobileKeys = createMobileKeys(commandResult.responseData());
                return new WorkResult<List<MobileKey>>(commandResult, mobileKeys);
            }
        }.run();
    }

    @Override
    public MobileKeySession openMobileKeySession(MobileKeyIdentifier mobileKeyIdentifier) throws MobileKeysException {
        return openMobileKeySession(mobileKeyIdentifier, null);
    }

    @Override
    public MobileKeySession openMobileKeySession(MobileKeyIdentifier mobileKeyIdentifier, AuthenticationToken authenticationToken) throws MobileKeysException {
        // Both shorter overloads lead here. A null authentication token means no authentication
        // keyset is set, and a new MobilePrivacyToken supplies the privacy keyset.
        return openMobileKeySession(mobileKeyIdentifier, authenticationToken, new MobilePrivacyToken());
    }

    @Override
    public MobileKeySession openMobileKeySession(MobileKeyIdentifier mobileKeyIdentifier, AuthenticationToken authenticationToken, PrivacyToken privacyToken) throws MobileKeysException {
        LOGGER.debug("openMobileKeySession: {}", mobileKeyIdentifier);
        // Repeats the precondition checks of SessionMethodTemplate.run, because this method does
        // not go through the template.
        verifySessionIsOpen();
        verifyMobileKeySessionInactive();
        SessionParams.SessionParamsBuilder builder = new SessionParams.SessionParamsBuilder()
                .setSelection(Selection.extendedSelectAdf(oidFromIdentifier(mobileKeyIdentifier)))
                .setPrivacyKeyset(privacyToken.getPrivacyKeyset());
        // With a token, its authentication keyset is added and secure messaging is disabled if the
        // token declines it. Without a token, only the selection and the privacy keyset are
        // configured.
        if (authenticationToken != null) {
            builder.setAuthenticationKeyset(authenticationToken.getAuthenticationKeyset());
            if (!authenticationToken.useSecureMessaging()) {
                builder.disableSecureMessaging();
            }
        }
        try {
            // reSelect moves the shared Session2 from the global selection onto the key's ADF. If
            // it throws, mobileKeySession keeps its previous value and no new key session is
            // created.
            session().reSelect(builder.build());
            // The key session shares this Session2 and receives sessionPinToken, which it uses to
            // reselect the global data file when it closes. From here on,
            // verifyMobileKeySessionInactive blocks global operations until that close.
            mobileKeySession = new SeosKeySession(session(), sessionPinToken);
            return mobileKeySession;
        } catch (SeosException e) {
            // Both selection failure types map to SECURE_ELEMENT_ERROR, and the original exception
            // is kept as the cause.
            throw new MobileKeysException(MobileKeysErrorCode.SECURE_ELEMENT_ERROR, e);
        } catch (SessionException se) {
            throw new MobileKeysException(MobileKeysErrorCode.SECURE_ELEMENT_ERROR, se);
        }
    }

    /**
     * Template for one global operation. Subclasses supply doWork, and callers invoke run once on
     * a fresh instance. methodName is used in the log lines and in the success assertion.
     */
    private abstract class SessionMethodTemplate<T> {

        private final String methodName;

        protected SessionMethodTemplate(String methodName) {
            this.methodName = methodName;
        }

        public abstract WorkResult<T> doWork() throws MobileKeysException;

        private void logException(String message, Exception exception) {
            LOGGER.warn(message + " failed with " + exception.getClass().getSimpleName() + ": " + exception.getMessage(), exception);
        }

        public T run() throws MobileKeysException {
            LOGGER.debug(methodName);
            verifySessionIsOpen();
            // These checks run before doWork, so no command reaches the applet while the session
            // is closed or a key session owns the selection.
            verifyMobileKeySessionInactive();
            try {
                WorkResult<T> workResult = doWork();
                // Every result is asserted here, so a doWork that needs no response data can
                // return a failed result and let this line throw.
                CommandResultAssertion.assertSuccess(workResult.getCommandResult(), methodName, SeosGlobalSession.class);
                return workResult.getResult();
            } catch (SeosException se) {
                logException(methodName, se);
                throw new MobileKeysException(MobileKeysErrorCode.SECURE_ELEMENT_ERROR, se);
            } catch (MobileKeysException e) {
                logException(methodName, e);
                throw e;
            } catch (Exception e) {
                logException(methodName, e);
                throw new MobileKeysException(MobileKeysErrorCode.UNKNOWN_ERROR, e);
            }
        }
    }

    /**
     * Pairs the raw CommandResult, which run uses for the status check, with the value returned to
     * the caller. The value is null for Void operations.
     */
    private static class WorkResult<T> {
        private final CommandResult commandResult;
        private final T result;

        public WorkResult(CommandResult commandResult, T result) {
            this.commandResult = commandResult;
            this.result = result;
        }

        public CommandResult getCommandResult() {
            return commandResult;
        }

        public T getResult() {
            return result;
        }
    }

}
