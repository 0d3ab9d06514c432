/*
 * Converts between a key's slot, global flag and optional flag and the single-byte data reference
 * qualifier. fromByte reads bit 7 as global, bit 6 as optional and the low five bits as the key
 * reference. dataReferenceQualifier asks KeysetId for the reference with the global flag applied
 * and then sets bit 6 for optional.
 */
package com.assaabloy.seos.objects;

import static com.assaabloy.util.bytes.BitUtils.isBitSet;
import static com.assaabloy.util.bytes.BitUtils.setBit;
import static com.assaabloy.util.bytes.Validator.notNull;

/**
 * DataReferenceQualifier for keys.
 */
public final class KeyPermission implements DataReferenceQualifier {
    
    private final KeysetId keyNumber;
    private final boolean globalKey;
    private final boolean optional;

    /**
     * Create a DataReferenceQualifier for a key.
     *
     * @param keyNumber identifies the key in the keyset.
     * @param globalKey true if the key is global.
     * @param optional true if the key is optional.
     */
    public KeyPermission(KeysetId keyNumber, boolean globalKey, boolean optional) {
        // Only keyNumber is checked. The two flags accept any value.
        notNull(keyNumber, "keyNumber");

        this.keyNumber = keyNumber;
        this.globalKey = globalKey;
        this.optional = optional;
    }
    
    static KeyPermission fromByte(byte keyRef) {
        boolean optional = isBitSet(keyRef, 6);
        boolean global = isBitSet(keyRef, 7);
        // Masks off bits 5 to 7 before looking up the keyset. For example, 0xC3 gives global true,
        // optional true and key reference 0x03.
        keyRef = (byte) (keyRef & 0x1f);
        
        return new KeyPermission(KeysetId.fromKeyRef(keyRef), global, optional);
    }
    
    @Override
    public byte dataReferenceQualifier() {
        // How the global flag is encoded is left to KeysetId.keyReference. A fromByte round trip
        // therefore depends on that method setting bit 7.
        byte keyRef = keyNumber.keyReference(globalKey);
        keyRef = setBit(keyRef, 6, optional);
        
        return keyRef;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KeyPermission that = (KeyPermission) o;

        if (globalKey != that.globalKey) return false;
        if (optional != that.optional) return false;
        return keyNumber == that.keyNumber;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares.
        int result = keyNumber.hashCode();
        result = 31 * result + (globalKey ? 1 : 0);
        result = 31 * result + (optional ? 1 : 0);
        return result;
    }

    public boolean isGlobalKey() {
        return globalKey;
    }

    public boolean isOptional() {
        return optional;
    }

    public KeysetId keyNumber() {
        return keyNumber;
    }

    @Override
    public String toString() {
        return "KeyPermission{" +
                "keyNumber=" + keyNumber +
                ", globalKey=" + globalKey +
                ", optional=" + optional +
                '}';
    }
}
