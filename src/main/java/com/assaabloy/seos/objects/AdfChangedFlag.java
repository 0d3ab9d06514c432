/*
 * Represents the single-byte changed flag under tag 0xDF49 as an AMR entry, encoding true as 0xFF
 * and false as 0x00. Its nested parser rebuilds the flag from a one-byte value.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.util.bytes.Validator;

public final class AdfChangedFlag extends AmrEntry {

    public static final SeosTag ADF_CHANGED_FLAG = new SeosTag(0xDF49);

    private boolean changed;

    public AdfChangedFlag() {
        this(false);
    }

    AdfChangedFlag(boolean changed) {
        super(ADF_CHANGED_FLAG, encodeFlag(changed), false, Priority.RESERVED_TAGS_PRIORITY);
        this.changed = changed;
    }

    private static byte[] encodeFlag(boolean changed) {
        return changed ? new byte[]{(byte) 0xFF} : new byte[1];
    }

    public boolean isChanged() {
        return changed;
    }

    static class AdfChangedFlagParser implements TlvParser<AdfChangedFlag> {

        @Override
        public boolean canParse(SeosTag tag, byte[] data) {
            return tag.equals(ADF_CHANGED_FLAG);
        }

        @Override
        public AdfChangedFlag parse(SeosTag tag, byte[] data) {
            Validator.length(data, 1, "Data");
            // Any non-zero byte reads as changed, so 0x01 and 0xFF both give true.
            return new AdfChangedFlag(data[0] != (byte) 0x00);
        }
    }
}
