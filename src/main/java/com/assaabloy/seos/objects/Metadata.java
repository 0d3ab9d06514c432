package com.assaabloy.seos.objects;

/**
 * Metadata AMR entry whose content can be parsed using
 * {@link #parseContent(com.assaabloy.seos.objects.TlvContent.ContentParser)}.
 */
public class Metadata extends AmrEntry {

    public static final SeosTag METADATA_TAG = new SeosTag(0xFF41);

    /**
     * Create a metadata object.
     *
     * @param content that should be encoded in the metadata.
     */
    public Metadata(TlvContent content) {
        // The content is encoded once, here. parseContent later decodes the stored bytes rather
        // than this object.
        this(content.encodeContent());
    }

    /**
     * Raw form used by Parser; the bytes are stored without any format check.
     */
    Metadata(byte[] seosValue) {
        super(METADATA_TAG, seosValue, false, Priority.RESERVED_TAGS_PRIORITY);
    }

    /**
     * Parse the metadata using a parser that understands the encoded content.
     *
     * @param parser used to parse the content.
     */
    public <T extends TlvContent> T parseContent(TlvContent.ContentParser<T> parser) {
        // The caller chooses the parser; nothing checks that the stored bytes match its format.
        return parser.parseContent(seosData());
    }

    static class Parser implements TlvParser<Metadata> {

        @Override
        public boolean canParse(SeosTag tag, byte[] value) {
            return tag.equals(METADATA_TAG);
        }

        @Override
        public Metadata parse(SeosTag tag, byte[] value) {
            return new Metadata(value);
        }
    }
}
