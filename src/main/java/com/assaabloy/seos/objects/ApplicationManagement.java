/*
 * Builds application management request data by writing each object in the set in iteration order.
 * Objects that need context first receive the OID, diversifier, algorithms and their byte
 * position, and then are written. The result is wrapped under tag 0x61 with a two-byte length.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;
import com.assaabloy.util.bytes.TlvWriter;

import java.util.Set;

public final class ApplicationManagement {

    public static final SeosTag AMR_TAG = new SeosTag(0x61);

    private Oid oid;
    private Diversifier diversifier;
    private Set<AmrObject> objects;

    public Diversifier getDiversifier() {
        return diversifier;
    }

    public Oid getOid() {
        return oid;
    }

    public byte[] toApplicationManagementRequestData(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, int offset) {
        SeosObjectWriter writer = new SeosObjectWriter();
        for (AmrObject object : objects) {
            if (object instanceof ContextWritable) {
                ContextWritable contextWritable = (ContextWritable) object;
                // The offset passed is the bytes already written plus 4 plus the caller's offset;
                // for example, 20 bytes written and an offset of 10 give 34.
                contextWritable.writtenTo(oid, diversifier, encryptionAlgorithm, hashAlgorithm, writer.size() + 4 + offset);
            }
            writer.writeSeosObject(object);
        }
        byte[] data = writer.toByteArray();
        return new TlvWriter()
                .write(AMR_TAG.toBytes())
                .writeLength(data.length, 2)
                .write(data)
                .toByteArray();
    }
}
