/*
 * Callback that lets an object learn its write context and byte offset before it is serialized.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;

public interface ContextWritable {
    void writtenTo(Oid oid, Diversifier diversifier, EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, int offset);
}
