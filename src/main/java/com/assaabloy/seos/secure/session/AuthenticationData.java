/*
 * Carries the two random values and the two key values produced during authentication into session
 * key derivation. The constructor rejects null or empty inputs and keeps private copies, and each
 * package-private getter returns a fresh copy. Callers such as SecureSessionImpl can therefore
 * truncate or modify the results without affecting the stored values.
 */
package com.assaabloy.seos.secure.session;

import com.assaabloy.seos.SeosException;

import java.util.Arrays;

public class AuthenticationData {

    private final byte[] randomIfd;
    private final byte[] randomIcc;

    private final byte[] keyIfd;
    private final byte[] keyIcc;

    public AuthenticationData(byte[] randomIfd, byte[] randomIcc, byte[] keyIfd, byte[] keyIcc) {
        checkNotEmpty("randomIfd", randomIfd);
        checkNotEmpty("randomIcc", randomIcc);
        checkNotEmpty("keyIfd", keyIfd);
        checkNotEmpty("keyIcc", keyIcc);
        this.randomIfd = Arrays.copyOf(randomIfd, randomIfd.length);
        this.randomIcc = Arrays.copyOf(randomIcc, randomIcc.length);
        this.keyIfd = Arrays.copyOf(keyIfd, keyIfd.length);
        this.keyIcc = Arrays.copyOf(keyIcc, keyIcc.length);
    }

    /**
     * Fails with a SeosException naming the field, so an empty value stops session setup before
     * any keys are derived.
     */
    private static void checkNotEmpty(String field, byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw new SeosException(field + " generated during authentication is empty");
        }
    }

    byte[] getRandomIfd() {
        return Arrays.copyOf(randomIfd, randomIfd.length);
    }

    byte[] getRandomIcc() {
        return Arrays.copyOf(randomIcc, randomIcc.length);
    }

    byte[] getKeyIfd() {
        return Arrays.copyOf(keyIfd, keyIfd.length);
    }

    byte[] getKeyIcc() {
        return Arrays.copyOf(keyIcc, keyIcc.length);
    }

}
