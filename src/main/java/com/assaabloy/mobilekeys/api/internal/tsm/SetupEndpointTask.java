/*
 * Runs device setup for an invitation code as a loop of server requests. It starts with a POST of
 * endpoint properties, or resends a request left in the outgoing queue by an earlier run. It then
 * keeps going while responses succeed and carry a body: each body is parsed as a command, run (a
 * Cdm session, applet personalization or a poll sleep), and acknowledged OK or FAILED by PUT. A
 * successful response with no body ends setup; the task then reads endpoint info from the applet
 * for reporting and returns a success result. Every failure becomes an ApiException error code
 * inside the result, and SetupEventReporter sees each step.
 */
package com.assaabloy.mobilekeys.api.internal.tsm;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.async.ApiResult;
import com.assaabloy.mobilekeys.api.internal.async.ApiTask;
import com.assaabloy.mobilekeys.api.internal.async.SingleResultImpl;
import com.assaabloy.mobilekeys.api.internal.http.HttpClient;
import com.assaabloy.mobilekeys.api.internal.http.HttpClientResponse;
import com.assaabloy.mobilekeys.api.internal.http.SeosTsmCommunicationException;
import com.assaabloy.mobilekeys.api.internal.http.SetupCommandQueueItem;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManager;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.internal.util.Environment;
import com.assaabloy.mobilekeys.api.session.SeosSession;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;
import com.assaabloy.mobilekeys.endpointApi.dto.Personalize;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.RunCdmSession;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupAcknowledge;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.google.gson.Gson;

import java.util.Map;
import java.util.Queue;

import lombok.SneakyThrows;
import org.slf4j.Logger;

import static com.assaabloy.mobilekeys.api.MobileKeysErrorCode.DEVICE_SETUP_FAILED;
import static com.assaabloy.mobilekeys.api.MobileKeysErrorCode.INVALID_INVITATION_CODE;
import static com.assaabloy.mobilekeys.api.MobileKeysErrorCode.SERVER_COMMUNICATION_FAILED;
import static com.assaabloy.mobilekeys.api.internal.http.HttpClient.HttpMethod.POST;
import static com.assaabloy.mobilekeys.api.internal.http.HttpClient.HttpMethod.PUT;
import static com.assaabloy.mobilekeys.api.internal.tsm.EndpointPropertyUtil.propertiesForEndpoint;
import static com.assaabloy.mobilekeys.common.invitation.InvitationCode.environmentFromCode;
import static com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus.FAILED;
import static com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus.OK;
import static org.slf4j.LoggerFactory.getLogger;

public class SetupEndpointTask implements ApiTask {

    private final HttpClient httpClient;

    private final String invitationCode;

    private final MobileKeysCallback callback;

    private final InformationHolders informationHolders;

    private final ApplicationProperty[] applicationProperties;

    /**
     * Shared with the caller and kept across runs; a non-empty queue when execute starts means an
     * earlier request never got a response, so startSetup resends its head instead of initializing
     * again.
     */
    private final Queue<SetupCommandQueueItem> outgoingQueue;

    private static final Logger LOGGER = getLogger(SetupEndpointTask.class);

    /**
     * One reporter per task, so its poll count spans the whole command loop of a single execute.
     */
    private final SetupEventReporter reporter;

    public SetupEndpointTask(Queue<SetupCommandQueueItem> outgoingQueue, HttpClient httpClient,
                             String invitationCode, MobileKeysCallback callback,
                             InformationHolders informationHolders, EventManager eventManager,
                             ApplicationProperty... applicationProperties) {
        this.outgoingQueue = outgoingQueue;
        this.httpClient = httpClient;
        this.callback = callback;
        this.invitationCode = invitationCode;
        this.informationHolders = informationHolders;
        this.applicationProperties = applicationProperties;

        reporter = new SetupEventReporter(eventManager);
    }

    private String createSetupCommandUrl(String invitationCode, String responseToCommandId) {
        // The base URL is joined directly to "v1/", so it has to end with a slash; for command id
        // "c1" the result is base + "v1/invitation/<code>/setup/command/c1?accessToken=<token>",
        // and with a null id the "/c1" segment is left out.
        return new StringBuilder(getBaseUrl()).append("v1/invitation/")
                .append(invitationCode).append("/setup/command")
                .append(responseToCommandId != null ? '/' + responseToCommandId : "")
                .append("?accessToken=")
                .append(informationHolders.getDeviceHelper().getEndpointAccessToken()).toString();
    }

    /**
     * Unlike the command URL, this one carries no access token.
     */
    private String createSetupUrl(String invitationCode) {
        return new StringBuilder(getBaseUrl()).append("v1/invitation/")
                .append(invitationCode).append("/setup")
                .toString();
    }

    private String getBaseUrl() {
        // The environment is derived from the invitation code itself, so every URL this task
        // builds, the Cdm handler's included, targets the server that the code selects.
        return Environment.fromEnvironmentCode(environmentFromCode(invitationCode)).url();
    }

    /**
     * The response returned is the acknowledgement's reply; if it carries a body, execute treats
     * that body as the next command. Only ApiException is turned into a FAILED acknowledgement, so
     * other runtime exceptions from processDataCommand leave the command unacknowledged.
     */
    private HttpClientResponse handleSetupCommand(HttpClientResponse previousResponse) throws SetupFlowException, SeosTsmCommunicationException {
        final SetupCommand command = new SetupCommandParser().parse(previousResponse.body());

        try {
            processDataCommand(command);

            /*
                At this point we acknowledge to TSM that we processed the command without error.
                The request stays queued until a response is received, so a send that fails
                is repeated when setup is resumed.
             */
            final HttpClientResponse response = sendPersistentRequest(
                    createSetupCommandUrl(invitationCode, command.getCommandId()),
                    new Gson().toJson(new SetupAcknowledge().withCommandStatus(OK)),
                    PUT);

            reporter.sendSetupProgressEvent(command, response.statusCode());
            return response;

        } catch (ApiException e) {
            final HttpClientResponse response = sendPersistentRequest(
                    createSetupCommandUrl(invitationCode, command.getCommandId()),
                    new Gson().toJson(new SetupAcknowledge().withCommandStatus(FAILED)),
                    PUT);

            reporter.sendSetupProgressFailedEvent(command, e.getErrorCode(), response.statusCode());

            throw new SetupFlowException(e.getMessage(), e.getErrorCode());
        }
    }

    @SneakyThrows
    private HttpClientResponse initializeSetup() {

        // The token is created once before the first request; later command URLs read it through
        // getEndpointAccessToken.
        if (informationHolders.getDeviceHelper().getEndpointAccessToken() == null) {
            informationHolders.getDeviceHelper().generateEndpointAccessToken();
        }

        final Map<EndpointApiProperty, String> properties = propertiesForEndpoint(
                informationHolders, applicationProperties);

        // The initial POST bypasses sendPersistentRequest, so it is never queued; if it fails, the
        // next run starts from scratch.
        final HttpClientResponse response = httpClient.sendRequest(createSetupUrl(invitationCode),
                new Gson().toJson(properties), POST);

        reporter.sendSetupInitEvent(response.statusCode());

        // Only 404 counts as an invalid invitation; any other failing status is returned, and
        // execute turns it into DEVICE_SETUP_FAILED.
        if (response.statusCode() == 404) {
            final SetupFlowException exception = new SetupFlowException("Invitation code invalid", INVALID_INVITATION_CODE);
            reporter.sendSetupInitFailedEvent(response.statusCode(), exception.errorCode);

            throw exception;
        }

        return response;
    }

    private void processDataCommand(SetupCommand command) {
        switch (command.getCommandType()) {
            case CDM:
                // Each command is cast to the DTO that matches its type, and a new Cdm handler is
                // built per command.
                this.getCdmFlowHandler().runCdmSession(((RunCdmSession) command).getTransactionId());
                break;
            case PERSONALIZE:
                // A fresh personalization handler works on the current applet and runs the
                // command's APDU list.
                final PersonalizationFlowHandler flowHandler = new PersonalizationFlowHandler(informationHolders.getApplet());
                flowHandler.runPersonalization(((Personalize) command).getSnmpApdus());
                break;
            case POLL:
                sleep(command);
                break;
            default:
                throw new IllegalArgumentException("Unhandled command type: " + command.getCommandType());
        }
    }

    /**
     * Returns null when opening the session or reading the info throws MobileKeysException; an
     * opened session is always closed.
     */
    @SneakyThrows
    private EndpointInfo readEndpointInfo(SecureElementApplet applet) {
        SeosSession session = null;
        EndpointInfo endpointInfo = null;

        try {
            session = applet.openSeosSession(null);
            endpointInfo = session.getEndpointInfo();
        } catch (MobileKeysException e) {
            LOGGER.warn("Failed to read endpoint info", e);
        } finally {

            if (session != null) {
                session.close();
            }
        }

        return endpointInfo;
    }

    private HttpClientResponse resumeSetup() throws SeosTsmCommunicationException {

        // The stored item is removed here, and sendPersistentRequest re-queues it until a response
        // arrives, so a second transport failure leaves it queued again.
        final SetupCommandQueueItem item = this.outgoingQueue.poll();
        return sendPersistentRequest(item.getCommandUrl(), item.getResponseJson(), item.getHttpMethod());
    }

    private HttpClientResponse sendPersistentRequest(String url, String data, HttpClient.HttpMethod method) throws SeosTsmCommunicationException {
        // Queued before sending; if sendRequest throws, clear is skipped and the entry survives
        // for resumeSetup. On any response, clear empties the whole queue, not just this entry.
        this.outgoingQueue.add(new SetupCommandQueueItem(url, data, method));
        final HttpClientResponse response = this.httpClient.sendRequest(url, data, method);
        this.outgoingQueue.clear();

        return response;
    }

    private void sleep(SetupCommand command) {
        try {
            // An interrupt only cuts the wait short; the command is still acknowledged as OK.
            Thread.sleep(((PollForMoreData) command).getPollIntervalMillis());
        } catch (InterruptedException ignore) { }
    }

    private HttpClientResponse startSetup() throws SeosTsmCommunicationException {

        // An empty queue means a fresh start; otherwise setup resumes from the pending request.
        return outgoingQueue.isEmpty() ? initializeSetup() : resumeSetup();
    }

    /**
     * Carries a MobileKeysErrorCode from the setup steps to execute, which copies it into the
     * ApiException.
     */
    private static class SetupFlowException extends Exception {
        private final MobileKeysErrorCode errorCode;

        public SetupFlowException(String message, MobileKeysErrorCode errorCode) {
            super(message);

            this.errorCode = errorCode;
        }
    }

    @Override
    public ApiResult execute() {
        try {

            HttpClientResponse response = startSetup();

            // Example: POST returns 200 with a POLL body, so the task sleeps and PUTs OK; that
            // returns 200 with a PERSONALIZE body, which is run and acknowledged; a 200 with an
            // empty body then ends the loop as a success.
            while (response.isSuccessful() && response.hasBody()) {
                response = handleSetupCommand(response);
            }

            ApiResult result;
            if (response.isSuccessful()) {
                // The endpoint info only feeds the reporter; a null value skips setEndpoint but
                // setup still succeeds.
                EndpointInfo endpointInfo = readEndpointInfo(informationHolders.getApplet());
                if (endpointInfo != null) {
                    reporter.setEndpoint(endpointInfo.getEndpointId(), Environment.fromUsername(endpointInfo.getUsername()).name());
                }

                reporter.sendSetupFinishedEvent(invitationCode);

                result = new SingleResultImpl(callback);
            } else {
                // This branch covers a failing status from any request: the init POST, a resend or
                // an acknowledgement PUT.
                ApiException exception = new ApiException(DEVICE_SETUP_FAILED, "Request failed with status code " +
                        response.statusCode() + ", body: " + response.body());

                reporter.sendSetupFinishedFailedEvent(exception.getErrorCode(), invitationCode);

                result = new SingleResultImpl(callback, exception);
            }

            return result;

        } catch (final SeosTsmCommunicationException e) {
            // Transport failures map to SERVER_COMMUNICATION_FAILED; the unanswered request stays
            // in the queue.
            ApiException exception = new ApiException(SERVER_COMMUNICATION_FAILED, e);

            reporter.sendSetupFinishedFailedEvent(exception.getErrorCode(), invitationCode);

            return new SingleResultImpl(callback, exception);
        } catch (final SetupFlowException e) {
            ApiException exception = new ApiException(e.errorCode, e);

            reporter.sendSetupFinishedFailedEvent(exception.getErrorCode(), invitationCode);

            return new SingleResultImpl(callback, exception);
        }
    }

    /**
     * Package-private and builds a new handler on each call, pointed at the invitation's server
     * and the current applet.
     */
    CdmFlowHandler getCdmFlowHandler() {
        return new CdmFlowHandler(getBaseUrl(), informationHolders.getApplet());
    }
}
