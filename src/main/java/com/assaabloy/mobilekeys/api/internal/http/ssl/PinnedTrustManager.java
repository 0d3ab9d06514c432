/*
 * Decides trust by comparing keys. checkServerTrusted hex-encodes the public key of the first
 * certificate in the chain and compares it with the constructor's pin. Client checks always throw.
 */
package com.assaabloy.mobilekeys.api.internal.http.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when its certificate carries the pinned public key (DER, as hex).
 */
public class PinnedTrustManager implements X509TrustManager {

    private final String pinnedPublicKey;

    public PinnedTrustManager(String pinnedPublicKey) {
        // Lower-casing the pin matches the lower-case output of %02x, so a pin given in upper-case
        // hex still compares equal.
        this.pinnedPublicKey = pinnedPublicKey.toLowerCase(Locale.US);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not trusted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("No server certificate");
        }
        StringBuilder key = new StringBuilder();
        for (byte b : chain[0].getPublicKey().getEncoded()) {
            // %02x formats a negative byte as its unsigned value, so byte -1 becomes "ff" and
            // every byte yields exactly two digits.
            key.append(String.format("%02x", b));
        }
        if (!pinnedPublicKey.equals(key.toString())) {
            throw new CertificateException("Server public key does not match the pinned key");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
