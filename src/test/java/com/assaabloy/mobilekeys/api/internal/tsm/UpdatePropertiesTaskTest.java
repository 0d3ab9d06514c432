/*
 * Runs UpdatePropertiesTask repeatedly against a recording HTTP client and checks that it PUTs the
 * endpoint's properties only when they differ from the last successful PUT. Each call builds a
 * fresh task from the same endpoint stub, device helper, configuration and applet, so whatever
 * decides whether to send outlives the task instance. The status field steers the fake server's
 * reply, and the sent list records every request in order.
 */
package com.assaabloy.mobilekeys.api.internal.tsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.device.AndroidDeviceHelper;
import com.assaabloy.mobilekeys.api.internal.http.HttpClient;
import com.assaabloy.mobilekeys.api.internal.http.HttpClientResponse;
import com.assaabloy.mobilekeys.api.internal.se.connection.external.ExternalSecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.ExternalSecureElement;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdatePropertiesTaskTest {

    /**
     * Holds one entry per request, with method, URL and body joined by spaces, so a single string
     * can be checked with startsWith and contains.
     */
    private final List<String> sent = new ArrayList<>();
    private int status = 200;

    /**
     * Anonymous endpoint stub that reports a personalized endpoint; its getters feed the property
     * values and the request URL.
     */
    private final EndpointInfo endpoint = new EndpointInfo(null, null, "1.0") {
        public boolean isPersonalized() { return true; }
        public String getEndpointId() { return "4660"; }
        public String getDirectDownloadURL() { return "https://tsm.test/"; }
        public String getEngineId() { return "1234"; }
        public String getUsername() { return "2A"; }
        public HashAlgorithm getHashAlgorithm() { return HashAlgorithm.SHA_256; }
        public EncryptionAlgorithm getEncryptionAlgorithm() { return EncryptionAlgorithm.AES_128; }
        public String getAllocatedFileSystemSize() { return "4096"; }
        public String getSnmpBufferSize() { return "512"; }
        public String getEndpointAppVersion() { return "1.0.0"; }
        public String getToolsVersion() { return "1.0.0"; }
        public String getFileSystemVersion() { return ""; }
    };

    /**
     * Returns whether the task result is successful; the lambda records the call before answering
     * with the current status and an empty body.
     */
    private boolean execute(String pushId) {
        HttpClient client = (url, content, method) -> {
            sent.add(method + " " + url + " " + content);
            return new HttpClientResponse(status, "");
        };
        InformationHolders holders = new InformationHolders(endpoint, new AndroidDeviceHelper(RuntimeEnvironment.getApplication()),
                new ApiConfiguration.ApiConfigurationBuilder().setApplicationId("AAH-HOT").setApplicationDescription("test").build(),
                new ExternalSecureElement(new ExternalSecureElementConnection(), true).createApplet(false));
        return new UpdatePropertiesTask(client, null, holders, new ApplicationProperty(ApplicationProperty.Key.PUSH_ID, pushId)).execute().isSuccessful();
    }

    /** The properties are sent only when their checksum changed since the last successful PUT. */
    @Test
    public void propertiesAreSentOnceUntilTheyChange() {
        assertTrue(execute("push-1"));
        assertEquals(1, sent.size());
        String request = sent.get(0);
        assertTrue(request, request.startsWith("PUT https://tsm.test/v1/endpoint/4660/properties?accessToken="));
        assertTrue(request, request.contains("\"PUSH_ID\":\"push-1\"") && request.contains("\"ENDPOINT_ID\":\"4660\""));
        // The engine id getter returns a value, yet no SNMP_ENGINE_ID property is sent.
        assertFalse(request, request.contains("SNMP_ENGINE_ID"));
        assertTrue(execute("push-1"));
        // The same push id means the same properties: the task reports success without a request,
        // so the count stays at 1.
        assertEquals(1, sent.size());
        status = 500;
        // The 500 reply still counts as a request, which leaves two entries in sent, and the task
        // reports failure.
        assertFalse(execute("push-2"));
        status = 200;
        assertTrue(execute("push-2"));
        // A failed PUT is not remembered, so push-2 is sent again once the server answers 200, for
        // three requests in all.
        assertEquals(3, sent.size());
    }
}
