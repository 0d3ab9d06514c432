/*
 * Implements the mobile keys API over a secure element applet. Quick queries open a short-lived
 * session on the applet. Startup, setup, update and readback work is packaged as tasks and handed
 * to the async task runner. Every secure element call goes through a small template that first
 * refuses to run while an async task is busy, then turns any failure into a MobileKeysException
 * with a mapped error code. The device helper and the pending setup command queue hold state
 * across calls: the last invitation code, the endpoint access token, the migration flag and queued
 * commands, which setup and migration clear.
 */
package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.SecureElementType;
import com.assaabloy.mobilekeys.api.internal.async.ApiTask;
import com.assaabloy.mobilekeys.api.internal.async.AsyncTaskRunner;
import com.assaabloy.mobilekeys.api.internal.async.CombinedTask;
import com.assaabloy.mobilekeys.api.internal.device.DeviceHelper;
import com.assaabloy.mobilekeys.api.internal.device.DeviceHelperFactory;
import com.assaabloy.mobilekeys.api.internal.http.SeosTsmHttpClient;
import com.assaabloy.mobilekeys.api.internal.http.SetupCommandQueueItem;
import com.assaabloy.mobilekeys.api.internal.readback.ReadbackTask;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementException;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManager;
import com.assaabloy.mobilekeys.api.internal.statistics.PersonalizationFailEvent;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsEvent;
import com.assaabloy.mobilekeys.api.internal.tsm.InformationHolders;
import com.assaabloy.mobilekeys.api.internal.tsm.MigrateTask;
import com.assaabloy.mobilekeys.api.internal.tsm.SetupEndpointTask;
import com.assaabloy.mobilekeys.api.internal.tsm.UpdateEndpointTask;
import com.assaabloy.mobilekeys.api.internal.tsm.UpdatePropertiesTask;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.internal.util.Environment;
import com.assaabloy.mobilekeys.api.session.Password;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.session.SeosSession;
import com.assaabloy.mobilekeys.common.invitation.InvitationCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also serves as the EventManagerFactory, handing out the same event manager passed to the
 * constructor.
 */
class MobileKeysImpl implements MobileKeys, EventManagerFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(MobileKeysImpl.class);

    private final SecureElementApplet secureElementApplet;
    private final AsyncTaskRunner asyncTaskRunner;
    private final ApiConfiguration apiConfiguration;
    private final EventManager eventManager;
    /**
     * Queued setup commands shared with SetupEndpointTask; setup counts as complete only when it
     * is empty, and it is cleared when a different invitation code or a migration starts over.
     */
    private Queue<SetupCommandQueueItem> seosTsmPersistenceQueue;
    private DeviceHelper deviceHelper;

    MobileKeysImpl(SecureElementApplet secureElementApplet,
                   AsyncTaskRunner asyncTaskRunner, ApiConfiguration apiConfiguration,
                   Queue<SetupCommandQueueItem> seosTsmPersistenceQueue,
                   EventManager eventManager) {

        this.secureElementApplet = secureElementApplet;
        this.asyncTaskRunner = asyncTaskRunner;
        this.apiConfiguration = apiConfiguration;
        this.seosTsmPersistenceQueue = seosTsmPersistenceQueue;
        this.eventManager = eventManager;

        // Runs after the injected fields are set because it opens a session through the template,
        // which needs the applet and the task runner; deviceHelper is not assigned yet and is not
        // used by it.
        sendStartupEvent(eventManager);

        deviceHelper = DeviceHelperFactory.getDeviceHelper();
        // Passes the configuration's HCE choice to the device helper before any API method can use
        // it.
        deviceHelper.setUsesHce(apiConfiguration.useHce());
    }

    /**
     * Reports a personalization failure with the invitation code and error code; does nothing when
     * no event manager was supplied.
     */
    private void endPersonalizeFailedEvent(String invitationCode, MobileKeysErrorCode code) {
        if (eventManager != null) {
            eventManager.sendEvent(new PersonalizationFailEvent(invitationCode, code));
        }
    }

    /**
     * ApiException keeps its error code, cause and error status, SecureElementException becomes
     * SECURE_ELEMENT_ERROR, and anything else is logged with its stack trace and becomes
     * UNKNOWN_ERROR. The exception is returned, not thrown, so callers write throw
     * handleException(e).
     */
    private MobileKeysException handleException(Exception e) {
        MobileKeysException mobileKeysException = null;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            mobileKeysException = new MobileKeysException(apiException.getErrorCode(),
                    apiException.getCause(), apiException.getErrorStatus());

        } else if (e instanceof SecureElementException) {
            mobileKeysException = new MobileKeysException(MobileKeysErrorCode.SECURE_ELEMENT_ERROR, e);

        } else {
            LOGGER.warn(e.getClass().getName() + " was thrown with message: " + e.getMessage(), e);
            mobileKeysException = new MobileKeysException(MobileKeysErrorCode.UNKNOWN_ERROR, e);
        }

        return mobileKeysException;
    }

    /**
     * True for null as well as for a zero-length string; a string of only spaces counts as
     * non-empty.
     */
    private static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * Subclasses override callSecureElement for a side effect and getSecureElementData for a
     * result; the defaults do nothing and return null, and execute runs them in that order.
     */
    private class SecureElementMethodTemplate<T> {

        public T execute() throws MobileKeysException {

            // Placed outside the try, so API_IS_BUSY reaches the caller unchanged instead of being
            // remapped by handleException.
            verifyNoAsyncTaskRunning();

            T returnedObject = null;
            try {
                callSecureElement();
                returnedObject = getSecureElementData();

            } catch (Exception e) {
                // Any failure from either hook, checked or unchecked, is converted through
                // handleException.
                throw handleException(e);
            }

            return returnedObject;
        }

        protected T getSecureElementData() throws MobileKeysException {
            return null;
        }

        protected void callSecureElement() {
        }
    }

    /**
     * Defaults to the blocking path; only scheduleReadback uses the non-blocking one.
     */
    private void launchAsyncTask(ApiTask task) throws MobileKeysException {
        launchAsyncTask(task, true);
    }

    private void launchAsyncTask(ApiTask task, boolean isBlockingTask) throws MobileKeysException {
        try {
            if (isBlockingTask) {
                asyncTaskRunner.executeBlockingTask(task);
            } else {
                asyncTaskRunner.executeNonBlockingTask(task);
            }
        } catch (Exception e) {
            // Exceptions thrown while handing the task to the runner are mapped through
            // handleException.
            throw handleException(e);
        }
    }

    /**
     * Sends the startup statistic only for a personalized endpoint, with its endpoint id, the
     * environment derived from the username and the number of keys. Any exception is logged and
     * dropped, so construction goes on even when the applet cannot be read.
     */
    private void sendStartupEvent(EventManager eventManager) {
        SeosSession seosSession = null;
        try {
            seosSession = openSeosSession();
            EndpointInfo endpointInfo = seosSession.getEndpointInfo();
            if (endpointInfo.isPersonalized()) {
                Environment environment = Environment.fromUsername(endpointInfo.getUsername());
                int numberOfKeys = seosSession.listMobileKeys().size();
                eventManager.startup(endpointInfo.getEndpointId(), environment.name(), numberOfKeys);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to send startup event", e);
        } finally {
            // The null check covers openSeosSession failing before a session exists.
            if (seosSession != null) {
                seosSession.close();
            }
        }
    }

    /**
     * Starts timers for both the success and the failure personalization events, so either outcome
     * can later be reported as a timed event.
     */
    private void startPersonalizeEvent() {
        if (eventManager != null) {
            eventManager.initializeTimedEvent(StatisticsEvent.EventType.PERSONALIZATION);
            eventManager.initializeTimedEvent(StatisticsEvent.EventType.PERSONALIZATION_FAILED);
        }
    }

    /**
     * Throws INVALID_INVITATION_CODE, after sending a failure event, when the applet is already
     * personalized for an environment other than the one in the invitation code; an unpersonalized
     * applet counts as a match.
     */
    private void validateAppletAndCodeEnvironmentMatch(Environment codeEnvironment) throws MobileKeysException {
        boolean appletAndCodeEnvironmentsMatch = true;
        SeosSession session = null;
        try {
            // Opens the session directly on the applet rather than through the template, so this
            // check does not itself raise API_IS_BUSY.
            session = secureElementApplet.openSeosSession(null);
            EndpointInfo endpointInfo = session.getEndpointInfo();
            if (endpointInfo.isPersonalized()) {
                Environment appletEnvironment =
                        Environment.fromUsername(endpointInfo.getUsername());
                appletAndCodeEnvironmentsMatch = appletEnvironment.equals(codeEnvironment);
            }
        } catch (Exception e) {
            // A failed lookup is treated as a match
            LOGGER.info("Failed to validate endpoint environment", e);
        } finally {
            if (session != null) {
                session.close();
            }
        }

        if (!appletAndCodeEnvironmentsMatch) {
            // The failure event uses the stored last invitation code, which endpointSetup sets
            // just before this check, or "N/A" when none is stored.
            String lastInvitationCode = deviceHelper.getLastInvitationCode();
            if (lastInvitationCode != null) {
                endPersonalizeFailedEvent(lastInvitationCode,
                        MobileKeysErrorCode.INVALID_INVITATION_CODE);
            } else {
                endPersonalizeFailedEvent("N/A",
                        MobileKeysErrorCode.INVALID_INVITATION_CODE);
            }

            throw new MobileKeysException(MobileKeysErrorCode.INVALID_INVITATION_CODE);
        }
    }

    private void verifyNoAsyncTaskRunning() throws MobileKeysException {
        if (asyncTaskRunner.isTaskRunning()) {
            throw new MobileKeysException(MobileKeysErrorCode.API_IS_BUSY);
        }
    }

    /**
     * An unpersonalized endpoint completes the callback at once on the calling thread. Otherwise
     * an optional migration, a properties update and a readback are queued in that order and run
     * as one combined blocking task.
     */
    @Override
    public void applicationStartup(MobileKeysCallback callback, String password, ApplicationProperty... applicationProperties) throws MobileKeysException {

        // Failures here, including API_IS_BUSY, are thrown before any callback is invoked.
        EndpointInfo endpointInfo = readEndpointInfo(Password.globalPassword(password));

        boolean isPersonalized = endpointInfo.isPersonalized();

        if (!isPersonalized) {
            callback.handleMobileKeysTransactionCompleted();

        } else {
            List<ApiTask> transactionTasks = new ArrayList<>();
            InformationHolders informationHolders = new InformationHolders(endpointInfo, deviceHelper, apiConfiguration, secureElementApplet);

            // A missing endpoint access token forces a migration
            if (deviceHelper.getEndpointAccessToken() == null) {
                deviceHelper.setMigrationNeeded(true);
            }

            // Migration regenerates the access token and discards queued setup commands before the
            // migrate task is queued, so it starts from an empty queue.
            if (deviceHelper.migrationNeeded()) {
                deviceHelper.generateEndpointAccessToken();
                seosTsmPersistenceQueue.clear();
                transactionTasks.add(new MigrateTask(new SeosTsmHttpClient(), callback, informationHolders, applicationProperties));
            }

            transactionTasks.add(new UpdatePropertiesTask(new SeosTsmHttpClient(), callback, informationHolders, applicationProperties));
            transactionTasks.add(new ReadbackTask(secureElementApplet, callback));

            launchAsyncTask(new CombinedTask(transactionTasks));
        }
    }

    /**
     * Validates the invitation code, resets state left by a different earlier code, checks the
     * code's environment against the applet, then launches SetupEndpointTask. SneakyThrows lets
     * the checked MobileKeysException escape without a throws clause. A bad code or a launch
     * failure sends a personalization failure event before throwing.
     */
    @Override
    @SneakyThrows
    public void endpointSetup(MobileKeysCallback callback, String invitationCode, ApplicationProperty... applicationProperties) {

        // Timers start before validation so that even a malformed code is reported as a timed
        // failure.
        startPersonalizeEvent();

        if (!InvitationCode.validateCodeFormat(invitationCode)) {
            MobileKeysErrorCode errorCode = MobileKeysErrorCode.INVALID_INVITATION_CODE;
            endPersonalizeFailedEvent(invitationCode, errorCode);
            throw new MobileKeysException(errorCode);
        }

        // Resets only while setup is incomplete and the code differs from the last one. For
        // example, retrying with the same code keeps the queued commands, while a new code clears
        // them and, on an emulated secure element, also uninstalls the applet.
        if (!isEndpointSetupComplete()) {
            if (!invitationCode.equals(deviceHelper.getLastInvitationCode())) {

                if (secureElementApplet.getSecureElementType() == SecureElementType.EMULATED) {
                    secureElementApplet.uninstall(null);
                }

                // cleanup the previous pending commands
                seosTsmPersistenceQueue.clear();
            }
        }
        // Stored before the environment check so that a mismatch failure event reports this code.
        deviceHelper.setLastInvitationCode(invitationCode);

        // Endpoint setup is only supported if the code environment and applet environment are the same.
        Environment codeEnvironment;
        try {
            codeEnvironment =
                    Environment.fromEnvironmentCode(InvitationCode.environmentFromCode(
                            invitationCode));
        } catch (IllegalArgumentException e) {
            // The environment part of the code is not a known environment, so it is reported as an
            // invalid code.
            MobileKeysErrorCode errorCode = MobileKeysErrorCode.INVALID_INVITATION_CODE;
            endPersonalizeFailedEvent(invitationCode, errorCode);
            throw new MobileKeysException(errorCode);
        } catch (Exception e) {
            throw handleException(e);
        }
        validateAppletAndCodeEnvironmentMatch(codeEnvironment);

        try {
            LOGGER.debug("Processing Endpoint Setup");

            // readEndpointInfo runs here, before the task starts; if it fails, for example with
            // API_IS_BUSY, the catch below sends a failure event with that error code.
            launchAsyncTask(new SetupEndpointTask(
                    seosTsmPersistenceQueue,
                    new SeosTsmHttpClient(), invitationCode, callback,
                    new InformationHolders(readEndpointInfo(null),
                            deviceHelper, apiConfiguration,
                            secureElementApplet),
                    eventManager,
                    applicationProperties));
        } catch (Exception e) {
            MobileKeysException apiException = handleException(e);
            endPersonalizeFailedEvent(invitationCode, apiException.getErrorCode());
            throw apiException;
        }
    }

    /**
     * Requires a personalized endpoint whose endpoint id and direct download URL are both non-null
     * and non-empty, else INTERNAL_ERROR. Unlike applicationStartup, a missing access token does
     * not set the migration flag here, and the migrate task gets no application properties.
     */
    @Override
    public void endpointUpdate(MobileKeysCallback callback, String password) throws MobileKeysException {
        LOGGER.debug("Processing Endpoint Update");

        EndpointInfo endpointInfo = readEndpointInfo(Password.globalPassword(password));
        boolean isPersonalized = endpointInfo.isPersonalized();
        if (!isPersonalized) {
            throw new MobileKeysException(MobileKeysErrorCode.ENDPOINT_NOT_PERSONALIZED);
        } else if (isEmpty(endpointInfo.getEndpointId()) || isEmpty(endpointInfo.getDirectDownloadURL())) {
            throw new MobileKeysException(MobileKeysErrorCode.INTERNAL_ERROR);
        }

        List<ApiTask> transactionTasks = new ArrayList<>();

        if (deviceHelper.migrationNeeded()) {
            deviceHelper.generateEndpointAccessToken();
            seosTsmPersistenceQueue.clear();
            InformationHolders informationHolders = new InformationHolders(endpointInfo, deviceHelper, apiConfiguration, secureElementApplet);
            transactionTasks.add(new MigrateTask(new SeosTsmHttpClient(), callback, informationHolders));
        }

        transactionTasks.add(new UpdateEndpointTask(new SeosTsmHttpClient(),
                endpointInfo,
                secureElementApplet,
                callback,
                deviceHelper,
                eventManager));
        transactionTasks.add(new ReadbackTask(secureElementApplet, callback));

        launchAsyncTask(new CombinedTask(transactionTasks));
    }

    @Override
    public EventManager eventManager() {
        return eventManager;
    }

    /**
     * The session is closed in finally; exceptions from reading the info are not passed through
     * handleException.
     */
    @Override
    public EndpointInfo getEndpointInfo() throws MobileKeysException {
        SeosSession session = null;
        try {
            session = openSeosSession();
            return session.getEndpointInfo();
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Any error other than API_IS_BUSY yields false, so an unreadable applet reads as not needing
     * a password.
     */
    @Override
    public boolean isApiPasswordRequired() throws MobileKeysException {
        try {
            LOGGER.debug("Checking if a password is required");
            return new SecureElementMethodTemplate<Boolean>() {
                @Override
                protected Boolean getSecureElementData() {
                    return secureElementApplet.isApiPasswordRequired();
                }
            }.execute();
        } catch (MobileKeysException e) {

            if (e.getErrorCode() == MobileKeysErrorCode.API_IS_BUSY) {
                throw e;
            }

            return false;
        }
    }

    /**
     * True when a password is required, or when the endpoint is personalized and no setup commands
     * are still queued, since && binds tighter than ||. Example: personalized, two queued
     * commands, no password gives false.
     */
    @Override
    public boolean isEndpointSetupComplete() throws MobileKeysException {
        LOGGER.debug("Checking if Endpoint Setup is complete");
        return isApiPasswordRequired() ||
                readEndpointInfo(null).isPersonalized() &&
                        seosTsmPersistenceQueue.isEmpty();
    }

    /**
     * The list is read before the session is closed in finally.
     */
    @Override
    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        SeosSession seosSession = null;
        try {
            seosSession = openSeosSession();
            return seosSession.listMobileKeys();
        } finally {
            if (seosSession != null) {
                seosSession.close();
            }
        }
    }

    /**
     * Opens a reader session on the applet's own AID and returns it open to the caller.
     */
    @Override
    public ReaderSession openReaderSession() throws MobileKeysException {
        return new SecureElementMethodTemplate<ReaderSession>() {
            @Override
            protected ReaderSession getSecureElementData() {
                return secureElementApplet.openReaderSession(secureElementApplet.getAid(), true); }
        }.execute();
    }

    @Override
    public SeosSession openSeosSession() throws MobileKeysException {
        return openSeosSession(null);
    }

    /**
     * The session is returned open; getEndpointInfo and listMobileKeys close theirs in finally.
     */
    @Override
    public SeosSession openSeosSession(final String password) throws MobileKeysException {
        return new SecureElementMethodTemplate<SeosSession>() {
            @Override
            protected SeosSession getSecureElementData() {
                return secureElementApplet.openSeosSession(Password.globalPassword(password));
            }
        }.execute();
    }

    /**
     * Takes an already built Password or null, unlike the public methods that take a String, and
     * closes its own session; running through the template means it throws API_IS_BUSY while a
     * task runs.
     */
    EndpointInfo readEndpointInfo(final Password password) throws MobileKeysException {
        return new SecureElementMethodTemplate<EndpointInfo>() {
            @Override
            protected EndpointInfo getSecureElementData() throws MobileKeysException {
                SeosSession session = null;
                try {
                    session = secureElementApplet.openSeosSession(password);
                    return session.getEndpointInfo();
                } finally {
                    if (session != null) {
                        session.close();
                    }
                }
            }
        }.execute();
    }

    /**
     * Runs a readback on the non-blocking path with a callback that only logs the outcome, so no
     * caller is told the result.
     */
    @Override
    public void scheduleReadback() throws MobileKeysException {
        launchAsyncTask(new ReadbackTask(secureElementApplet, new MobileKeysCallback() {
                    @Override
                    public void handleMobileKeysTransactionCompleted() {
                        LOGGER.debug("Readback completed");
                    }

                    @Override
                    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                        LOGGER.warn("Readback failed", e);
                    }
                }
        ), false);
    }
}
