/*
 * Represents a memory quota from 0 to 65535 as an AMR entry under tag 0xDF6D, encoded as two
 * bytes. Its Parser widens the stored bytes back into an int.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.mobilekeys.common.tools.ByteUtils;

import java.nio.ByteBuffer;

import static com.assaabloy.util.bytes.Validator.between;

/**
 * Memory Quota AMR entry describing an amount of memory.
 */
public final class MemoryQuota extends AmrEntry {

    public static final SeosTag MEMORY_QUOTA_TAG = new SeosTag(0xDF6D);

    private int size;

    /**
     * Create an instance with the specified size.
     *
     * @param size quota size, from 0 to 65535.
     */
    public MemoryQuota(int size) {
        // The cast keeps only the low 16 bits, and the range check only runs after super. Values
        // from 32768 to 65535 become negative shorts that still carry the correct 16 bits.
        super(MEMORY_QUOTA_TAG, ByteUtils.shortToByteArray((short) size), false, Priority.RESERVED_TAGS_PRIORITY);
        between(size, 0, 65535, "Size");
        this.size = size;
    }

    public int size() {
        return size;
    }

    @Override
    public String toString() {
        return "MemoryQuota{" +
                "size=" + size +
                '}';
    }

    static class Parser implements TlvParser<MemoryQuota> {

        @Override
        public boolean canParse(SeosTag tag, byte[] content) {
            return tag.equals(MEMORY_QUOTA_TAG);
        }

        @Override
        public MemoryQuota parse(SeosTag tag, byte[] content) {
            // Left-pads the content to four bytes for a big-endian read. For example, 0x01 0x00
            // becomes 00 00 01 00, which is 256. Content longer than four bytes gives a negative
            // array size and fails.
            ByteBuffer buf = ByteBuffer.wrap(ByteUtils.join(new byte[4 - content.length], content));
            return new MemoryQuota(buf.getInt());
        }
    }
}
