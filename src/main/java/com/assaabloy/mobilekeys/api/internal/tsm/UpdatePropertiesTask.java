/*
 * Sends endpoint properties to the server only when they have changed. A checksum over the
 * property values is compared with the one stored on the device, and only a mismatch triggers the
 * PUT. After a successful response the new checksum is stored, and a personalized endpoint also
 * gets its last sync time updated. A failing status maps to INTERNAL_ERROR and a transport failure
 * to SERVER_COMMUNICATION_FAILED; in both cases the checksum stays unchanged, so the next run
 * sends again.
 */
package com.assaabloy.mobilekeys.api.internal.tsm;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.async.ApiResult;
import com.assaabloy.mobilekeys.api.internal.async.ApiTask;
import com.assaabloy.mobilekeys.api.internal.async.SingleResultImpl;
import com.assaabloy.mobilekeys.api.internal.http.HttpClient;
import com.assaabloy.mobilekeys.api.internal.http.HttpClientImpl;
import com.assaabloy.mobilekeys.api.internal.http.HttpClientResponse;
import com.assaabloy.mobilekeys.api.internal.http.SeosTsmCommunicationException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;
import com.assaabloy.mobilekeys.endpointApi.dto.UpdateProperties;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.Adler32;

import org.slf4j.Logger;

import static com.assaabloy.mobilekeys.api.MobileKeysErrorCode.INTERNAL_ERROR;
import static com.assaabloy.mobilekeys.api.MobileKeysErrorCode.SERVER_COMMUNICATION_FAILED;
import static com.assaabloy.mobilekeys.api.internal.tsm.EndpointPropertyUtil.propertiesForEndpoint;
import static org.slf4j.LoggerFactory.getLogger;

public class UpdatePropertiesTask implements ApiTask {
    private static final Logger LOGGER = getLogger(HttpClientImpl.class);

    private final HttpClient httpClient;

    private final MobileKeysCallback callback;

    private final InformationHolders informationHolders;
    
    /**
     * Passed unchanged to propertiesForEndpoint alongside the endpoint, device, configuration and
     * applet details.
     */
    private ApplicationProperty[] applicationProperties;

    public UpdatePropertiesTask(HttpClient httpClient,
                                MobileKeysCallback callback, InformationHolders informationHolders, ApplicationProperty... applicationProperties) {
        this.httpClient = httpClient;
        this.callback = callback;
        this.informationHolders = informationHolders;
        this.applicationProperties = applicationProperties;
    }

    /**
     * Adler32 over the UTF-8 bytes of each non-empty value, in map iteration order; keys are
     * ignored and null or empty values are skipped, so {A:"x", B:""} and {A:"x"} give the same
     * checksum, and an empty map gives the Adler32 start value 1.
     */
    private long calculatePropertiesChecksum(Map<EndpointApiProperty, String> properties) {
        Adler32 adler32 = new Adler32();

        for (String value : properties.values()) {
            if (value != null && !value.isEmpty()) {
                adler32.update(value.getBytes(Charset.forName("UTF-8")));
            }
        }

        return adler32.getValue();
    }

    private String createUrl() {
        // Built from the stored endpoint info plus the device's access token; getDirectDownloadURL
        // is joined directly to "v1/".
        return informationHolders.getEndpointInfo().getDirectDownloadURL() + "v1/endpoint/" +
                informationHolders.getEndpointInfo().getEndpointId() + "/properties" +
                "?accessToken=" + informationHolders.getDeviceHelper().getEndpointAccessToken();
    }

    @Override
    public ApiResult execute() {
        Map<EndpointApiProperty, String> properties = propertiesForEndpoint(
                informationHolders.getEndpointInfo(), informationHolders.getDeviceHelper(),
                informationHolders.getApiConfiguration(), informationHolders.getApplet(), applicationProperties);
        long checksum = calculatePropertiesChecksum(properties);

        // Equal checksums skip the request entirely and fall through to a plain success result.
        if (informationHolders.getDeviceHelper().getPropertiesChecksum() != checksum) {
            try {
                String json = new Gson().toJson(new UpdateProperties().withProperties(properties));
                HttpClientResponse response = httpClient.sendRequest(createUrl(),
                        json, HttpClient.HttpMethod.PUT);

                if (!response.isSuccessful()) {
                    return new SingleResultImpl(callback,
                            new ApiException(INTERNAL_ERROR,"Request failed with status code "
                                    + response.statusCode() + ", body: " + response.body()));
                }

                // The checksum is stored only after a successful response; storing it earlier
                // would suppress the retry after a failed send.
                informationHolders.getDeviceHelper().updatePropertiesChecksum(checksum);
                // Only a personalized endpoint gets its last sync time moved forward by this
                // update.
                if (informationHolders.getEndpointInfo().isPersonalized()) {
                    informationHolders.getDeviceHelper().setLastSyncTime(
                            informationHolders.getEndpointInfo().getEndpointId(), System.currentTimeMillis());
                }
            } catch (final SeosTsmCommunicationException e) {
                LOGGER.warn(e.getMessage());
                return new SingleResultImpl(callback,
                        new ApiException(SERVER_COMMUNICATION_FAILED, e));
            }
        }

        return new SingleResultImpl(callback);
    }
}
