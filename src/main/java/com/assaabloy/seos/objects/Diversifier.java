/*
 * Wraps up to 14 bytes of diversification data as an AMR entry under tag 0xCF with diversifier
 * priority. Its Parser rebuilds an entry from a matching tag and its raw content.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.util.bytes.Validator;

/**
 * Diversifier AMR entry, contains binary data of up to 14 bytes.
 */
public final class Diversifier extends AmrEntry {
    
    public static final SeosTag DIVERSIFIER_TAG = new SeosTag(0xCF);

    public Diversifier(byte[] diversificationData) {
        // Java requires the superclass constructor to run first, so the 0 to 14 byte length check
        // only happens after the data has already been handed to the superclass.
        super(DIVERSIFIER_TAG, diversificationData, true, Priority.DIVERSIFIER_PRIORITY);
        Validator.length(diversificationData, 0, 14, "data");
    }

    @Override
    public String toString() {
        return "Diversifier{" +
                "data=" + HexUtils.toHex(seosData()) +
                '}';
    }

    static class Parser implements TlvParser<Diversifier> {

        @Override
        public boolean canParse(SeosTag tag, byte[] content) {
            // Only the tag is matched. The content is not inspected here.
            return tag.equals(DIVERSIFIER_TAG);
        }

        @Override
        public Diversifier parse(SeosTag tag, byte[] content) {
            // Going through the public constructor means parsed content gets the same 0 to 14 byte
            // length check as built content.
            Diversifier diversifier = new Diversifier(content);
            return diversifier;
        }
    }
}
