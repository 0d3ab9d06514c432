/*
 * Drives one readback exchange for a single credential between the Seos applet and a remote
 * server. run POSTs a JSON request naming the endpoint, credential id and OID, and receives a
 * batch of APDUs. processApdus sends them to the applet, and the hex responses are PUT back under
 * the server's session id. This repeats until the server returns an empty batch. One basic session
 * is opened only if the first batch is non-empty, and it is closed when run returns or throws.
 */
package com.assaabloy.mobilekeys.api.internal.readback;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.SeosConstants;
import com.assaabloy.mobilekeys.api.internal.http.HttpClient;
import com.assaabloy.mobilekeys.api.internal.http.HttpClientImpl;
import com.assaabloy.mobilekeys.api.internal.http.HttpClientResponse;
import com.assaabloy.mobilekeys.api.internal.http.SeosTsmCommunicationException;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.session.ApduSession;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ReadbackSession {

    /**
     * Can be replaced through the package-private setSeosTsmHttpClient.
     */
    private HttpClient seosTsmHttpClient = new HttpClientImpl();

    private final SecureElementApplet secureElementApplet;
    private final Long endpointId;
    private final String credentialId;
    private final String credentialOid;

    public ReadbackSession(SecureElementApplet secureElementApplet, Long endpointId,
                           String credentialId, String credentialOid) {
        this.secureElementApplet = secureElementApplet;
        this.endpointId = endpointId;
        this.credentialId = credentialId;
        this.credentialOid = credentialOid;
    }

    /**
     * Returns every response in send order, including those to the follow-up response commands
     * sent while the status signals more data. For example, two APDUs where the first answers with
     * a more-data status and then a valid one yield three entries. The loop stops after the first
     * command whose final response has an invalid status, so later APDUs are not sent.
     */
    private List<String> processApdus(ApduSession seosAppletSession, List<String> apdus) {
        ApduResponse response;
        List<String> responses = new ArrayList<>(apdus.size());
        for (String apdu : apdus) {
            response = seosAppletSession.send(ApduCommand.parseHexString(apdu));
            responses.add(response.toHexString());
            while (response.isMoreDataStatus()) {
                response = seosAppletSession
                        .send(ApduCommandFactory.getResponseCommand(response.status()));
                responses.add(response.toHexString());
            }

            if (!response.isValidStatus()) {
                break;
            }
        }
        return responses;
    }

    public void run(String readbackURL) throws SeosTsmCommunicationException {
        String content;
        ApduSession seosAppletSession = null;

        try {
            content = new Gson().toJson(new Open(endpointId, credentialId, credentialOid));

            HttpClientResponse httpResponse =
                    seosTsmHttpClient.sendRequest(readbackURL, content, HttpClient.HttpMethod.POST);
            // An unsuccessful HTTP response aborts the whole readback with a ReadbackException
            // carrying the status code.
            if (!httpResponse.isSuccessful()) {
                throw new ReadbackException("HTTP request error: " + httpResponse.statusCode());
            }

            Apdus apdus = new Gson().fromJson(httpResponse.body(), Apdus.class);
            if (!apdus.getReadbackApdus().isEmpty()) {
                // will only create one session for Readback
                seosAppletSession = secureElementApplet
                        .openBasicSession(SeosConstants.getSeosAppletAid(), false);
            }

            // seosAppletSession is non-null inside this loop, because the loop is entered only
            // under the same non-empty condition that opened it.
            while (!apdus.getReadbackApdus().isEmpty()) {
                List<String> responses = processApdus(seosAppletSession, apdus.getReadbackApdus());

                // The session id from the latest server reply is sent back with the responses.
                content = new Gson()
                        .toJson(new Apdus(apdus.getSessionId(), responses));

                httpResponse =
                        seosTsmHttpClient.sendRequest(readbackURL, content, HttpClient.HttpMethod.PUT);
                if (!httpResponse.isSuccessful()) {
                    throw new ReadbackException("HTTP request error: " + httpResponse.statusCode());
                }
                apdus = new Gson().fromJson(httpResponse.body(), Apdus.class);
            }
        } finally {
            if (seosAppletSession != null) {
                seosAppletSession.close();
            }
        }
    }

    void setSeosTsmHttpClient(HttpClient seosTsmHttpClient) {
        this.seosTsmHttpClient = seosTsmHttpClient;
    }
}
