/*
 * Decodes a string by shifting each code point down by three times the key plus its position, with
 * the offset and the mapping back handled by a Utf16Strategy picked per code point. The
 * constructor and convert also rewrite the public static fields base, step and checkValue when
 * modular checks on them fail, but those fields never enter the decoded output.
 */
package app.secure;

/**
 * Translator that shifts each code point of the input back by an offset built from the key character and the
 * code point's position
 */
public class CharDecoder extends AbstractTranslator {
    public static int checkValue;
    public static int base = 85;
    public static int divisor = 2;
    public static int step = 1;

    public CharDecoder() {
        // With the defaults, 85 * (1 + 85) % 2 is 0, so neither switch changes any field.
        switch (base * (step + base) % divisor) {
            case 0:
                break;
            default:
                base = getThirtyTwo();
                step = getThirtyTwo();
                break;
        }
        switch (base * (step + base) % getTwo()) {
            case 0:
                break;
            default:
                base = 58;
                step = getThirtyTwo();
                break;
        }
    }

    public static int getThirtyTwo() {
        return 32;
    }

    public static int getTwo() {
        return 2;
    }

    public static int getOne() {
        return 1;
    }

    @Override
    public String convert(String text, char key) {
        // The UTF-16 length is at least the number of code points, so index never overruns the
        // array.
        int[] codePoints = new int[text.length()];
        CodePointIterator iterator = new CodePointIterator(text);
        int index = 0;
        while (iterator.hasNext()) {
            int codePoint = iterator.nextCodePoint();
            Utf16Strategy strategy = Utf16Strategy.forCodePoint(codePoint);
            int offset = strategy.toSupplementaryOffset(codePoint);
            // the shift grows with the position of the code point
            int shifted = offset - (key + key + key + index);
            codePoints[index] = strategy.toCodePoint(shifted);
            if ((base + getOne()) * base % divisor != checkValue) {
                base = 92;
                checkValue = getThirtyTwo();
            }
            index++;
            if ((base + step) * base % divisor != checkValue) {
                base = getThirtyTwo();
                checkValue = 50;
            }
        }
        return new String(codePoints, 0, index);
    }
}
