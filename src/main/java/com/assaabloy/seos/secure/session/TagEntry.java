/*
 * Holds one secure messaging data object, a tag type plus its value, and encodes it as the tag
 * number, the length and then the value.
 */
package com.assaabloy.seos.secure.session;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.util.bytes.TlvWriter;

public class TagEntry {

    private final TagList.TagType type;
    private final byte[] data;

    TagEntry(TagList.TagType type, byte[] data) {
        this.type = type;
        this.data = ArrayUtils.copy(data);
    }

    /**
     * Used for LENGTH_EXPECTED, whose encoding then carries a zero length and no value.
     */
    static TagEntry createEmpty(TagList.TagType type) {
        return new TagEntry(type, new byte[0]);
    }

    static TagEntry create(TagList.TagType type, byte[] data) {
        return new TagEntry(type, data);
    }

    public byte[] getData() {
        return ArrayUtils.copy(data);
    }

    public TagList.TagType getType() {
        return type;
    }

    public int length() {
        // The length is recomputed by encoding the whole entry, so it includes the tag and length
        // bytes as well as the data.
        return toByteArray().length;
    }

    public byte[] toByteArray() {
        return new TlvWriter().write(type.getTagNumber()).
                writeLength(data.length).
                write(data).
                toByteArray();
    }

    @Override
    public String toString() {
        return type.name() + " " + HexUtils.toHex(data);
    }
}
