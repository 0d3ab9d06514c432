/*
 * Carries the OID of the last accessed disabled object under tag 0xFF45, or null when there is
 * none. Its Parser reads the OID from the TLV content through SeosObjectReader.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.seos.SeosException;

import java.io.IOException;

/**
 * Holds the OID of the last accessed disabled object, or {@code null} if there is none.
 */
public final class LastAccessedDisabledAdf extends SeosObjectBase {

    public static final SeosTag LAST_ACCESSED_DISABLED_ADF_TAG = new SeosTag(0xFF45);

    private final Oid lastAccessedDisabledOid;

    LastAccessedDisabledAdf(Oid lastAccessedDisabledOid) {
        // A null OID is stored as empty content instead of an encoded TLV.
        super(LAST_ACCESSED_DISABLED_ADF_TAG, (lastAccessedDisabledOid != null) ? lastAccessedDisabledOid.tlvEncode() : new byte[0]);
        this.lastAccessedDisabledOid = lastAccessedDisabledOid;
    }

    public Oid lastAccessedDisabledOid() {
        return lastAccessedDisabledOid;
    }

    @Override
    public String toString() {
        return "LastAccessedDisabledAdf{" +
                "lastAccessedDisabledOid=" + lastAccessedDisabledOid +
                '}';
    }

    static class Parser implements TlvParser<LastAccessedDisabledAdf> {

        @Override
        public boolean canParse(SeosTag tag, byte[] content) {
            return tag.equals(LAST_ACCESSED_DISABLED_ADF_TAG);
        }

        @Override
        public LastAccessedDisabledAdf parse(SeosTag tag, byte[] content) {
            // Only null content yields a null OID. Empty but non-null content is still passed to
            // the reader.
            if (content != null) {
                SeosObjectReader stream = new SeosObjectReader(content);

                try {
                    Oid oid = (Oid) stream.readObject();
                    return new LastAccessedDisabledAdf(oid);
                } catch (IOException e) {
                    // Read failures are rethrown as SeosException with the original exception kept
                    // as the cause.
                    throw new SeosException("Failed to parse OID", e);
                }
            }
            return new LastAccessedDisabledAdf(null);
        }
    }
}
