/*
 * Wraps any tag and value as a user data object with data priority. Its Parser claims every tag
 * outside the reserved DF30-DF7F and FF30-FF7F ranges and passes the content to the constructor
 * unchanged.
 */
package com.assaabloy.seos.objects;

/**
 * A user data object: any tag outside the Seos reserved range with its raw value.
 */
public final class TlvDataObject extends AmrEntry {

    public TlvDataObject(SeosTag tag, byte[] data) {
        super(tag, data, false, Priority.DATA_PRIORITY);
    }

    static class Parser implements TlvParser<TlvDataObject> {

        @Override
        public boolean canParse(SeosTag tag, byte[] content) {
            // Only the tag decides; the content plays no part in the choice.
            return !tag.isInSeosReservedRange();
        }

        @Override
        public TlvDataObject parse(SeosTag tag, byte[] content) {
            return new TlvDataObject(tag, content);
        }
    }
}
