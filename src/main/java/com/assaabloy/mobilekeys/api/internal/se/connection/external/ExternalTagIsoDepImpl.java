/*
 * Implements the tag operations by delegating each one to Android's IsoDep for the given NFC tag.
 * Construction fails with SECURE_ELEMENT_ERROR when the tag does not support ISO-DEP.
 */
package com.assaabloy.mobilekeys.api.internal.se.connection.external;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.IOException;

/**
 * An ISO-DEP implementation of a tag
 */
class ExternalTagIsoDepImpl implements ExternalTag {

    private final IsoDep isoDep;

    public ExternalTagIsoDepImpl(Tag tag) {
        // IsoDep.get returns null for a tag that does not offer ISO-DEP, so such a tag is rejected
        // before any use.
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            throw new ApiException(MobileKeysErrorCode.SECURE_ELEMENT_ERROR);
        }
        this.isoDep = isoDep;
    }

    @Override
    public void close() throws IOException {
        isoDep.close();
    }

    @Override
    public void connect() throws IOException {
        isoDep.connect();
    }

    @Override
    public boolean isConnected() {
        return isoDep.isConnected();
    }

    @Override
    public byte[] transceive(byte[] bytes) throws IOException {
        // This blocks until the tag answers, and it throws IOException if the tag is lost or times
        // out.
        return isoDep.transceive(bytes);
    }
}
