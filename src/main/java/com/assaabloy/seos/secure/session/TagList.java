/*
 * Holds an ordered list of secure messaging tags, built either from entries or by parsing raw
 * response bytes with SeosObjectReader. Parsing keeps only tags whose number matches a TagType and
 * silently drops the rest, so re-encoding a parsed list may give fewer bytes than the input.
 * Encoding keeps the list order, and toByteArrayExcludeMac gives the exact bytes that the response
 * MAC is computed over.
 */
package com.assaabloy.seos.secure.session;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.SeosException;
import com.assaabloy.seos.objects.SeosObject;
import com.assaabloy.seos.objects.SeosObjectReader;
import com.assaabloy.util.bytes.TlvWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TagList {

    public enum TagType {

        CRYPTOGRAM((byte) 0x85),
        LENGTH_EXPECTED((byte) 0x97),
        MAC((byte) 0x8e),
        STATUS_WORD((byte) 0x99),
        ALGORITHM_INFO((byte) 0xcd);

        private final byte tagNumber;

        private TagType(byte tagNumber) {
            this.tagNumber = tagNumber;
        }

        /**
         * Scans the constants in order; an unknown byte throws EnumConstantNotPresentException,
         * which addTag relies on to skip the tag.
         */
        public static TagType fromTagNumber(byte tag) {
            for (TagType type : values()) {
                if (type.tagNumber == tag) {
                    return type;
                }
            }
            throw new EnumConstantNotPresentException(TagType.class, HexUtils.toHex(tag));
        }

        byte getTagNumber() {
            return tagNumber;
        }
    }

    private final List<TagEntry> tags = new ArrayList<>();

    TagList(List<TagEntry> tags) {
        // The entries are added to a new list, so later changes to the caller's list do not affect
        // this one.
        this.tags.addAll(tags);
    }

    TagList(TagEntry... tags) {
        this(Arrays.asList(tags));
    }

    private static List<TagEntry> parseTags(byte[] raw) {
        List<TagEntry> result = new ArrayList<>();
        SeosObjectReader reader = new SeosObjectReader(raw);
        try {
            SeosObject tag = reader.readObject();
            // A null from readObject marks the end of the data; an IOException from malformed
            // input becomes a SeosException carrying the raw bytes in hex.
            while (tag != null) {
                addTag(result, tag);
                tag = reader.readObject();
            }
        } catch (IOException e) {
            throw new SeosException("Failed to read tag list from stream, data: " + HexUtils.toHex(raw), e);
        }

        return result;
    }

    private static void addTag(List<TagEntry> result, SeosObject tlvItem) {
        try {
            // The tag is narrowed to a byte before lookup, so only its low 8 bits are compared.
            TagType type = TagType.fromTagNumber((byte) tlvItem.seosTag().tag());
            result.add(new TagEntry(type, tlvItem.seosData()));
        } catch (EnumConstantNotPresentException e) {
            // Unknown tags are skipped
        }
    }

    public static TagList parseFromBytes(byte[] raw) {
        return new TagList(parseTags(raw));
    }

    public TagEntry getDataTag(TagType tagType) {
        for (TagEntry tag : tags) {
            // Returns the first entry of that type, or null if none is present.
            if (tag.getType() == tagType) {
                return tag;
            }
        }
        return null;
    }

    public byte[] toByteArray() {
        TlvWriter result = new TlvWriter();
        for (TagEntry tag : tags) {
            result.write(tag.toByteArray());
        }
        return result.toByteArray();
    }

    public byte[] toByteArrayExcludeMac() {
        TlvWriter result = new TlvWriter();
        for (TagEntry tag : tags) {
            if (tag.getType() != TagType.MAC) {
                result.write(tag.toByteArray());
            }
        }
        return result.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Iterator<TagEntry> it = tags.iterator(); it.hasNext();) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append('}').toString();
    }
}
