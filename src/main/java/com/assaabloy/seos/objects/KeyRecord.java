/*
 * Base class for key AMR entries. The tag comes from the keyset id, and the value is assembled by
 * seosData as the flag bytes followed by subclass-specific key data.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.util.bytes.TlvWriter;

import static com.assaabloy.util.bytes.Validator.notNull;

public abstract class KeyRecord<T extends KeyFlags> extends AmrEntry {

    private final KeysetId keyNumber;
    private final T keyFlags;

    protected KeyRecord(KeysetId keyNumber, T keyFlags) {
        // The null check inside the argument is needed because super runs before notNull. With it,
        // a null keyNumber reaches the notNull check below instead of failing while the tag is
        // computed.
        super(
                (keyNumber != null ? keyNumber.seosTag() : null),
                new byte[0],
                false,
                Priority.KEYS_PRIORITY
        );

        notNull(keyNumber, "keyNumber");
        notNull(keyFlags, "flags");

        this.keyNumber = keyNumber;
        this.keyFlags = keyFlags;
    }

    public T getKeyFlags() {
        return keyFlags;
    }

    public KeysetId getKeyNumber() {
        return keyNumber;
    }

    /**
     * Encode the key specific data. Implemented by the sub-classes.
     * @return Encoded key data.
     */
    protected abstract byte[] encodeKeyData();

    @Override
    public byte[] seosData() {
        // Rebuilds the value on every call rather than using the empty array given to super, so
        // the result always reflects the current encodeKeyData output.
        return new TlvWriter()
                .write(keyFlags.getFlags())
                .write(encodeKeyData())
                .toByteArray();
    }
}
