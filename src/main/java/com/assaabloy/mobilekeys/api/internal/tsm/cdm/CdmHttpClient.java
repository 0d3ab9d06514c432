package com.assaabloy.mobilekeys.api.internal.tsm.cdm;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.internal.http.HttpClient;
import com.assaabloy.mobilekeys.api.internal.http.HttpClientResponse;
import com.assaabloy.mobilekeys.api.internal.http.SeosTsmCommunicationException;
import com.assaabloy.mobilekeys.api.internal.http.SeosTsmHttpClient;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.cdm.CdmData;
import com.google.gson.Gson;

public class CdmHttpClient {

    private final SeosTsmHttpClient seosTsmHttpClient = new SeosTsmHttpClient();

    /**
     * Sends the `cdmData` to the CDM endpoint below `baseEndpoint` and returns the response as the updated `cdmData`.
     *
     * @param baseEndpoint Base URL of the service
     * @param cdmData      Request which should be sent to the server
     * @return The object retrieved from the server
     * @throws ApiException in case of an error during request
     */
    public CdmData sendRequest(final String baseEndpoint, final CdmData cdmData) {
        try {
            // baseEndpoint is concatenated as-is, so it must end with a slash, as the Environment
            // URLs do.
            final String url = baseEndpoint + "v1/cdm";
            final HttpClientResponse response = seosTsmHttpClient.sendRequest(
                url,
                new Gson().toJson(cdmData),
                HttpClient.HttpMethod.POST
            );

            // Any unsuccessful response fails setup; only the status code goes into the message
            // and the body is not read.
            if (!response.isSuccessful()) {
                throw new ApiException(
                    MobileKeysErrorCode.DEVICE_SETUP_FAILED,
                    "Unsuccessful response from CDM service: " + response.statusCode());
            }
            return new Gson().fromJson(response.body(), CdmData.class);
        } catch (SeosTsmCommunicationException e) {
            // Transport failures share the DEVICE_SETUP_FAILED code with HTTP errors.
            throw new ApiException(MobileKeysErrorCode.DEVICE_SETUP_FAILED, e);
        }
    }
}
