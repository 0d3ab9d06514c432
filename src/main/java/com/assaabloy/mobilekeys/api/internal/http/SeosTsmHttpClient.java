package com.assaabloy.mobilekeys.api.internal.http;

import com.assaabloy.mobilekeys.api.internal.util.Environment;

/**
 * Always pins the key of the setting tsm.publicKey (see Environment.setting), so requests to
 * plain-HTTP URLs fail. A server whose key does not match this pin will fail the TLS check.
 */
public class SeosTsmHttpClient extends HttpClientImpl {

    public SeosTsmHttpClient() {
        super(DEFAULT_CONTENT_TYPE, Environment.setting("tsm.publicKey"));
    }

}
