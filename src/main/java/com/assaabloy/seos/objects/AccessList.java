/*
 * Pairs a Seos tag with a list of data reference qualifiers and serializes them as one TLV-like
 * block. Both parts must be non-null at construction, and equality is decided by the tag value
 * alone.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.util.bytes.TlvWriter;
import com.assaabloy.util.bytes.Validator;

import java.util.List;

final class AccessList {
    private final SeosTag seosTag;
    private final List<DataReferenceQualifier> permissions;

    AccessList(SeosTag seosTag, List<DataReferenceQualifier> permissions) {
        Validator.notNull(seosTag, "seosTag");
        Validator.notNull(permissions, "permissions");

        this.seosTag = seosTag;
        this.permissions = permissions;
    }

    /**
     * An empty list encodes to zero bytes, with no tag at all. Otherwise the encoding is: tag, the
     * qualifier count as the length, then each qualifier.
     */
    byte[] encode() {
        if (permissions.isEmpty()) {
            return new byte[0];
        } else {
            TlvWriter tlvWriter = new TlvWriter()
                    .write(this.seosTag.encoded())
                    .writeLength(permissions.size());
            // Example: with two qualifiers the output is the tag bytes, a length of 2, then the
            // bytes of both qualifiers in list order.
            for (DataReferenceQualifier dataReferenceQualifier : permissions) {
                tlvWriter.write(dataReferenceQualifier.dataReferenceQualifier());
            }
            return tlvWriter.toByteArray();
        }
    }

    SeosTag getSeosTag() {
        return this.seosTag;
    }

    List<DataReferenceQualifier> getPermissions() {
        return permissions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Permissions are not compared, so two lists with the same tag value but different
        // qualifiers are equal.
        return this.seosTag.getValue() == ((AccessList) o).seosTag.getValue();
    }

    @Override
    public int hashCode() {
        return this.seosTag.hashCode();
    }

}
