/*
 * Supplies a translator whose convert ignores the fallback character and returns the given string
 * as it is, null included.
 */
package app.secure;

/**
 * A string translator of TransformRegistry whose decoding is not in this project: it decodes
 * nothing and hands its input back unchanged, so strings hidden through it stay hidden.
 */
public class TextDecoder extends AbstractTranslator {

    @Override
    public String convert(String value, char fallback) {
        return value;
    }
}
