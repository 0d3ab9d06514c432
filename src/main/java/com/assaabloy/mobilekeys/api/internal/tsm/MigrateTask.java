/*
 * Performs a single migration round for an endpoint. It fetches a challenge, runs the APDU
 * commands it contains on the secure element applet, and PUTs back an acknowledgement carrying the
 * current endpoint properties. URLs are built from the endpoint info's direct download URL and
 * endpoint id. A successful final response clears the device helper's migration-needed flag, and
 * errors are delivered through the callback result instead of being thrown.
 */
package com.assaabloy.mobilekeys.api.internal.tsm;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.internal.async.ApiResult;
import com.assaabloy.mobilekeys.api.internal.async.ApiTask;
import com.assaabloy.mobilekeys.api.internal.async.SingleResultImpl;
import com.assaabloy.mobilekeys.api.internal.http.HttpClient;
import com.assaabloy.mobilekeys.api.internal.http.HttpClientResponse;
import com.assaabloy.mobilekeys.api.internal.http.SeosTsmCommunicationException;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequence;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequenceResult;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.MigrationAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.MigrationCommand;
import com.google.gson.Gson;

public class MigrateTask implements ApiTask {

    private final HttpClient httpClient;
    private final MobileKeysCallback callback;
    private final InformationHolders informationHolders;
    private final ApplicationProperty[] applicationProperties;

    public MigrateTask(HttpClient httpClient,
                       MobileKeysCallback callback,
                       InformationHolders informationHolders,
                       ApplicationProperty... applicationProperties) {
        this.httpClient = httpClient;
        this.callback = callback;
        this.informationHolders = informationHolders;
        this.applicationProperties = applicationProperties;
    }

    private String createPutRequestUrl() {
        return getBaseUrl() + "/migrate";
    }

    /**
     * No separator is added before "v1", so the download URL needs a trailing slash. For example,
     * download URL "X/" and id "7" give "X/v1/endpoint/7", to which "/challenge" or "/migrate" is
     * appended.
     */
    private String getBaseUrl() {
        return informationHolders.getEndpointInfo().getDirectDownloadURL()
                + "v1/endpoint/" + informationHolders.getEndpointInfo().getEndpointId();
    }

    protected String createGetRequestUrl() {
        return getBaseUrl() + "/challenge";
    }

    @Override
    public ApiResult execute() {
        try {
            HttpClientResponse response = httpClient.sendRequest(createGetRequestUrl(), null, HttpClient.HttpMethod.GET);
            // A successful challenge with no body skips the PUT and still counts as a finished
            // migration, so the flag is cleared.
            if (response.isSuccessful() && response.hasBody()) {
                MigrationCommand migrationCommand = new Gson().fromJson(response.body(), MigrationCommand.class);
                String ack = handleServerData(migrationCommand);
                response = httpClient.sendRequest(createPutRequestUrl(), ack, HttpClient.HttpMethod.PUT);
            }

            // response is the PUT result when a challenge was processed, and otherwise the GET
            // result. A failure leaves the migration flag unchanged.
            if (!response.isSuccessful()) {
                return new SingleResultImpl(callback, new ApiException(
                        MobileKeysErrorCode.INTERNAL_ERROR,
                        "Request failed with status code " + response.statusCode() + ", body: " + response.body()));
            } else {
                informationHolders.getDeviceHelper().setMigrationNeeded(false);
                return new SingleResultImpl(callback);
            }

        } catch (SeosTsmCommunicationException e) {
            return new SingleResultImpl(callback, new ApiException(MobileKeysErrorCode.SERVER_COMMUNICATION_FAILED, e));
        } catch (ApiException e) {
            // An ApiException from handleServerData, such as one for a failed APDU sequence,
            // reaches the callback unchanged.
            return new SingleResultImpl(callback, e);
        }
    }

    /**
     * Turns the command's APDU strings into a sequence and runs it on the applet. It then
     * serializes an acknowledgement holding the acknowledge code as text plus the full property
     * map, which is collected only after the APDUs have run. The exception's error code is derived
     * from the failure status word through fromStatusWord.
     */
    protected String handleServerData(MigrationCommand commands) {
        ApduSequence apduSequence = ApduSequence.fromStringList(commands.getApdus());

        ApduSequenceResult apduSequenceResult = informationHolders.getApplet().processApduSequence(apduSequence);
        // Without an acknowledge code there is nothing to report; the failure status tells why.
        if (apduSequenceResult.acknowledgeCode() == null) {
            throw new ApiException(MobileKeysErrorCode.fromStatusWord(apduSequenceResult.failureWord()),
                    apduSequenceResult.failureWord());
        }

        MigrationAcknowledgement migrationAcknowledgement =
                new MigrationAcknowledgement()
                        .withAcknowledgement(apduSequenceResult.acknowledgeCode().toString())
                        .withProperties(EndpointPropertyUtil.propertiesForEndpoint(informationHolders,
                                applicationProperties));

        return new Gson()
                .toJson(migrationAcknowledgement);
    }
}
