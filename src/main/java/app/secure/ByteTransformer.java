/*
 * transform ignores fromT and toT; every call returns content itself, null included.
 */
package app.secure;

/**
 * A string transformer of TransformRegistry whose decoding is not in this project: it decodes
 * nothing and hands its input back unchanged, so strings hidden through it stay hidden.
 */
public class ByteTransformer extends TransformerBase {

    @Override
    public String transform(final String content, final char fromT, final char toT) {
        return content;
    }
}
