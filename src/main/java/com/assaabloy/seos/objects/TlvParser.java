package com.assaabloy.seos.objects;

/**
 * A parser is probed with canParse before parse. The implementations here match on tag alone and
 * ignore content; parse may throw for tags they would not accept.
 */
interface TlvParser<T extends SeosObject> {

    /**
     * Check if the provided tag and content matches the expected tag and content of the untagged object.
     *
     * @param tag of the content.
     * @param content of the tlv entry.
     * @return true if it is recognized as the expected format this parser can parse and false otherwise.
     */
    boolean canParse(SeosTag tag, byte[] content);

    /**
     * Parses the content in to its untagged form.
     *
     * @param tag of the content.
     * @param content entry to parse.
     * @return an instance of the parsed data.
     */
    T parse(SeosTag tag, byte[] content);
}
