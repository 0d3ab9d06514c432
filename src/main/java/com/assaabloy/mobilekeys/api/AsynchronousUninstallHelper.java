package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.internal.http.HttpClient;
import com.assaabloy.mobilekeys.api.internal.http.HttpClientResponse;
import com.assaabloy.mobilekeys.api.internal.http.SeosTsmCommunicationException;
import com.assaabloy.mobilekeys.api.internal.http.SeosTsmHttpClient;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;

/**
 * Helper methods to assist in uninstalling Seos mobile keys from the user's phone.
 *
 */
public final class AsynchronousUninstallHelper {
    private AsynchronousUninstallHelper() {
    }

    /**
     * Acknowledges an asynchronous uninstall by putting its acknowledgement to the command URL, as
     * every other command acknowledgement is sent.
     *
     * @param asynchronousUninstallParameters the uninstall parameters
     */
    public static void acknowledgeUninstall(AsynchronousUninstallParameters asynchronousUninstallParameters) throws MobileKeysException {
        // A non-success response becomes UNKNOWN_ERROR. Only a communication exception maps to
        // SERVER_COMMUNICATION_FAILED, and that exception is not attached as a cause.
        try {
            SeosTsmHttpClient client = new SeosTsmHttpClient();
            HttpClientResponse response = client.sendRequest(asynchronousUninstallParameters.url(), asynchronousUninstallParameters.content(), HttpClient.HttpMethod.PUT);

            if (!response.isSuccessful()) {
                throw new MobileKeysException(MobileKeysErrorCode.UNKNOWN_ERROR);
            }
        } catch (SeosTsmCommunicationException e) {
            throw new MobileKeysException(MobileKeysErrorCode.SERVER_COMMUNICATION_FAILED);
        }
    }
}
