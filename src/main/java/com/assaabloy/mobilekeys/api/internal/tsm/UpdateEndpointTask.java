/*
 * Applies server commands to the secure element applet through overrides of
 * LoopingCommunicationTask. createGetRequestUrl supplies the command URL with no command id.
 * handleServerData parses a SeosCommand, reports progress, runs its APDU sequence on the applet,
 * records the sync time and sends a key event. It returns a ClientResponse that pairs the JSON
 * acknowledgement with the command's PUT URL. An uninstall command hands the acknowledgement to
 * the applet, and an asynchronous uninstall ends the call with a HandlerException instead of a
 * response.
 */
package com.assaabloy.mobilekeys.api.internal.tsm;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.device.DeviceHelper;
import com.assaabloy.mobilekeys.api.internal.http.HttpClient;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequence;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequenceResult;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManager;
import com.assaabloy.mobilekeys.api.internal.statistics.KeyIssueEvent;
import com.assaabloy.mobilekeys.api.internal.statistics.KeyRevokeEvent;
import com.assaabloy.mobilekeys.api.internal.statistics.KeyUpdateEvent;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;
import com.google.gson.Gson;

import static com.assaabloy.mobilekeys.api.MobileKeysErrorCode.fromStatusWord;
import static com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus.FAILED;
import static com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus.OK;

public class UpdateEndpointTask extends LoopingCommunicationTask {
    private final EndpointInfo endpointInfo;
    private final SecureElementApplet applet;
    private final DeviceHelper deviceHelper;

    
    private final EventManager eventManager;

    public UpdateEndpointTask(HttpClient httpClient, EndpointInfo endpointInfo, SecureElementApplet applet,
                              MobileKeysCallback callback, DeviceHelper deviceHelper, EventManager eventManager) {
        super(httpClient, callback);
        this.endpointInfo = endpointInfo;
        this.applet = applet;
        this.deviceHelper = deviceHelper;
        
        this.eventManager = eventManager;
    }

    @Override
    protected String createGetRequestUrl() {
        return generateUpdateUrl(null);
    }

    @Override
    protected ClientResponse handleServerData(String json) throws HandlerException {
        final SeosCommand command = new Gson().fromJson(json, SeosCommand.class);

        // The progress type is resolved before any APDU runs, so an unknown command type throws
        // IllegalArgumentException and leaves the applet untouched.
        sendProgressNotification(getProgressType(command));

        final ApduSequence sequence = ApduSequence.fromStringList(command.getSnmpApdus());
        final ApduSequenceResult result = applet.processApduSequence(sequence);

        // With no acknowledgement code there is nothing to send back; the failure status word is
        // mapped to the error code of the HandlerException.
        if (result.acknowledgeCode() == null) {
            throw new HandlerException("Ack was empty due to: " + result.failureWord(), fromStatusWord(result.failureWord()));
        }

        // When an acknowledgement exists but the sequence failed, the status is FAILED and the
        // response apdus are still included.
        SeosAcknowledgement ack = new SeosAcknowledgement().withAcknowledgement(result.acknowledgeCode().toString())
                .withCommandStatus(result.hasFailed() ? FAILED : OK)
                .withResponseApdus(result.apduResultsAsHex());

        String putUrl = createPutRequestUrl(command.getCommandId());

        // On UNINSTALL the applet receives the PUT URL and the acknowledgement JSON; an
        // ASYNCHRONOUS result throws a HandlerException with a null code, so no acknowledgement is
        // returned here, and any other non-OK result changes the status to FAILED.
        if (command.getSeosCommandType() == SeosCommandType.UNINSTALL) {
            SecureElementConnection.UninstallResult uninstallResult = applet.uninstall(
                    new AsynchronousUninstallParameters(putUrl, new Gson().toJson(ack)));

            if (uninstallResult == SecureElementConnection.UninstallResult.ASYNCHRONOUS) {
                throw new HandlerException("Asynchronous uninstall", null);
            } else if (uninstallResult != SecureElementConnection.UninstallResult.OK) {
                ack.setCommandStatus(FAILED);
            }
        }

        // Runs for every command that gets this far, including those acknowledged as FAILED.
        deviceHelper.setLastSyncTime(endpointInfo.getEndpointId(), System.currentTimeMillis());

        // Only issue, update and revoke produce a key event; uninstall sends none.
        sendEvent(command.getSeosCommandType());

        return new ClientResponse(new Gson().toJson(ack), putUrl);
    }

    private String generateUpdateUrl(String responseCommandId) {
        // directDownloadURL is joined directly to "v1/", giving for example
        // <url>v1/endpoint/<id>/command/<cmdId>?accessToken=<token>; with a null id the "/<cmdId>"
        // part is left out.
        return new StringBuilder(endpointInfo.getDirectDownloadURL()).append("v1/endpoint/")
                .append(endpointInfo.getEndpointId()).append("/command")
                .append(responseCommandId != null ? '/' + responseCommandId : "")
                .append("?accessToken=").append(deviceHelper.getEndpointAccessToken()).toString();
    }

    private String createPutRequestUrl(String responseCommandId) {
        return generateUpdateUrl(responseCommandId);
    }

    /**
     * Maps each of the four handled command types to the progress type shown to the callback.
     */
    private ProgressType getProgressType(SeosCommand command) {
        ProgressType progressType;
        switch (command.getSeosCommandType()) {
            case ISSUE:
                progressType = ProgressType.MOBILE_KEY_ISSUE;
                break;
            case REVOKE:
                progressType = ProgressType.MOBILE_KEY_REVOKE;
                break;
            case UPDATE:
                progressType = ProgressType.MOBILE_KEY_UPDATE;
                break;
            case UNINSTALL:
                progressType = ProgressType.ENDPOINT_TEARDOWN;
                break;

            default:
                throw new IllegalArgumentException("Unhandled command type");
        }
        return progressType;
    }

    /**
     * UNINSTALL and any other type fall through to the default case and send no event.
     */
    private void sendEvent(SeosCommandType commandType) {
        switch (commandType) {
            case ISSUE:
                eventManager.sendEvent(new KeyIssueEvent());
                break;
            case UPDATE:
                eventManager.sendEvent(new KeyUpdateEvent());
                break;
            case REVOKE:
                eventManager.sendEvent(new KeyRevokeEvent());
                break;
            default:
                break;
        }
    }
}
