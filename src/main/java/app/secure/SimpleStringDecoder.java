/*
 * Shifts each code point of the input down by the key character plus its zero-based position and
 * returns the shifted string. A CodePointIterator yields code points one at a time. A
 * Utf16Strategy chosen for each code point maps it to an offset before the subtraction and maps
 * the result back after it. The probe fields are public statics, so every instance shares them.
 */
package app.secure;

public class SimpleStringDecoder
extends AbstractTranslator {
    public static int probeCounter = 1;
    public static int probeDivisor = 2;
    public static int probeExpected = 0;
    public static int probeStep = 1;

    public static int getProbeIncrement() {
        return 1;
    }

    public static int getProbeSeed() {
        return 66;
    }

    public static int getProbeModulus() {
        return 2;
    }

    public static int getBaseIndex() {
        return 0;
    }

    /**
     * Runs the probe arithmetic once per construction, and because the fields it may reset are
     * static, any change made here is seen by every instance and by convert.
     */
    public SimpleStringDecoder() {
        super();
        int product = probeCounter * (probeStep + probeCounter);
        int divisor = probeDivisor;
        if (product % divisor != SimpleStringDecoder.getBaseIndex()) {
            probeCounter = SimpleStringDecoder.getProbeSeed();
            probeStep = 89;
            int nextProduct = probeCounter * (probeStep + probeCounter);
            int modulus = SimpleStringDecoder.getProbeModulus();
            if (nextProduct % modulus != probeExpected) {
                probeCounter = SimpleStringDecoder.getProbeSeed();
                probeExpected = 84;
            }
        }
        block1 : while (true) {
            switch (1) {
                case 0: {
                    continue block1;
                }
                case 1: {
                    break;
                }
            }
            break;
        }
    }

    // Each code point's offset is reduced by the key plus its position.
    @Override
    public String convert(String string, char c) {
        block0 : while (true) {
            switch (0) {
                case 0: {
                    break;
                }
                case 1: {
                    continue block0;
                }
            }
            break;
        }
        // The array is sized in chars, which is never fewer than the code points because each code
        // point takes one or two chars, so writes by index cannot overrun.
        int length = string.length();
        int[] codePoints = new int[length];
        CodePointIterator codePointIterator = new CodePointIterator(string);
        int index = 0;
        // hasNext is read before the probe block and the loop exits only after that block has run,
        // so the probe check runs once more than there are code points.
        while (true) {
            boolean hasNext = codePointIterator.hasNext();
            int product = probeCounter * (probeStep + probeCounter);
            int divisor = probeDivisor;
            if (product % divisor != probeExpected) {
                probeCounter = 1;
                probeExpected = 75;
                int nextProduct = probeCounter * (probeCounter + SimpleStringDecoder.getProbeIncrement());
                int nextDivisor = probeDivisor;
                switch (nextProduct % nextDivisor) {
                    case 0: {
                        break;
                    }
                    default: {
                        probeCounter = SimpleStringDecoder.getProbeSeed();
                        probeExpected = SimpleStringDecoder.getProbeSeed();
                    }
                }
            }
            if (!hasNext) break;
            int codePoint = codePointIterator.nextCodePoint();
            Utf16Strategy utf16Strategy = Utf16Strategy.forCodePoint(codePoint);
            int supplementaryOffset = utf16Strategy.toSupplementaryOffset(codePoint);
            // The sum is computed in int, so c + index never wraps the way a char would. With key
            // 'A' (65), the first code point's offset drops by 65, the second by 66 and the third
            // by 67.
            int shifted = supplementaryOffset - (c + index);
            codePoints[index++] = utf16Strategy.toCodePoint(shifted);
        }
        // Only the first index entries were filled, one per code point, so the unused tail left
        // when surrogate pairs made the char count larger is ignored.
        return new String(codePoints, 0, index);
    }
}
