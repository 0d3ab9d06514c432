/*
 * Drives a script exchange between the secure element applet and a remote server over HTTP until
 * the server stops sending work. runCdmSession posts the registration data, picks a ScriptSession
 * implementation from the type of the first reply, then alternates between running each server
 * payload on that session and posting the session's output back. The private Factory builds both
 * the HTTP client and the session.
 */
package com.assaabloy.mobilekeys.api.internal.tsm;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.tsm.cdm.CdmClientSessionImpl;
import com.assaabloy.mobilekeys.api.internal.tsm.cdm.CdmHttpClient;
import com.assaabloy.mobilekeys.api.internal.tsm.cdm.CdmScp02Session;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.cdm.CdmData;
import com.assaabloy.mobilekeys.cdm.CdmType;
import com.assaabloy.mobilekeys.cdm.ScriptException;
import com.assaabloy.mobilekeys.cdm.ScriptSession;

class CdmFlowHandler {

    private final String cdmServerUrl;
    private final SecureElementApplet applet;

    private Factory factory = new Factory();


    CdmFlowHandler(String cdmServerUrl, SecureElementApplet applet) {
        this.cdmServerUrl = cdmServerUrl;
        this.applet = applet;
    }


    /**
     * Example: the first reply has type SCP02 and payload P1, so P1 runs on a CdmScp02Session and
     * yields C1. C1 is posted as (SCP02, C1, registrationData), and an empty payload in the next
     * reply ends the loop. Only ScriptException is mapped to DEVICE_SETUP_FAILED.
     */
    void runCdmSession(String registrationData) {
        try {
            CdmHttpClient cdmHttpClient = factory.getCdmHttpClient();
            CdmData serverData = cdmHttpClient.sendRequest(
                    cdmServerUrl,
                    new CdmData(CdmType.UNKNOWN, "", registrationData));
            // The first reply fixes the kind of session. Later replies only change the type that
            // is echoed back, and an unsupported first type escapes as IllegalArgumentException.
            ScriptSession cdmSession = factory.getCdmClientSession(applet, serverData.getType());
            while (!serverData.getPayload().isEmpty()) {
                String clientData = cdmSession.execute(serverData.getPayload());
                serverData = cdmHttpClient.sendRequest(
                        cdmServerUrl,
                        new CdmData(serverData.getType(), clientData, registrationData));
            }
            // The session is always given one empty script after the loop, even when the first
            // reply's payload was already empty.
            cdmSession.execute("");
        } catch (ScriptException e) {
            throw new ApiException(MobileKeysErrorCode.DEVICE_SETUP_FAILED, e);
        }
    }

    private static class Factory {
        ScriptSession getCdmClientSession(SecureElementApplet applet, CdmType type) {
            switch (type) {
                case SOFT_TOKEN:
                    return new CdmClientSessionImpl(applet);
                case SCP02:
                    return new CdmScp02Session(applet);
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        CdmHttpClient getCdmHttpClient() {
            return new CdmHttpClient();
        }
    }
}
