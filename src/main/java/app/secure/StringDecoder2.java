/*
 * Shifts each code point of the input down by twice the key character plus its zero-based position
 * and returns the resulting string. Code points are read one at a time through CodePointIterator.
 * Each is mapped to an offset by a Utf16Strategy chosen for that code point, shifted, and mapped
 * back by the same strategy. The guard fields are public statics shared by every instance.
 */
package app.secure;

public class StringDecoder2
extends AbstractTranslator {
    public static int guardCounter = 35;
    public static int guardStep = 1;
    public static int guardDivisor = 2;
    public static int guardExpected = 0;

    /**
     * Reads the shared guard fields and may reset them, and any write here is visible to all other
     * instances and to convert.
     */
    public StringDecoder2() {
        int product = guardCounter * (guardStep + guardCounter);
        int divisor = guardDivisor;
        if (product % divisor != guardExpected) {
            StringDecoder2.guardCounter = 95;
            guardExpected = 59;
        }
    }

    public static int getGuardFactor() {
        return 3;
    }

    // Each code point's offset is reduced by twice the key plus its position.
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
        // The array is sized in chars, which is never fewer than the code points, so the index
        // writes below cannot run past its end.
        int length = string.length();
        int[] codePoints = new int[length];
        CodePointIterator codePointIterator = new CodePointIterator(string);
        int index = 0;
        try {
            while (codePointIterator.hasNext()) {
                int product = guardCounter * (guardStep + guardCounter);
                int divisor = guardDivisor;
                switch (product % divisor) {
                    case 0: {
                        break;
                    }
                    default: {
                        guardCounter = StringDecoder2.getGuardFactor();
                        guardExpected = StringDecoder2.getGuardFactor();
                    }
                }
                int codePoint = codePointIterator.nextCodePoint();
                Utf16Strategy utf16Strategy = Utf16Strategy.forCodePoint(codePoint);
                int supplementaryOffset = utf16Strategy.toSupplementaryOffset(codePoint);
                // c + c is computed in int, so a large key does not wrap. With key 16, the
                // subtraction is 32 at position 0, 33 at position 1 and 34 at position 2.
                int shifted = supplementaryOffset - (c + c + index);
                // The strategy that produced the offset also converts it back, so each code point
                // leaves through the same mapping it entered by.
                codePoints[index++] = utf16Strategy.toCodePoint(shifted);
                if ((guardCounter + guardStep) * guardCounter % guardDivisor != guardExpected) {
                    guardCounter = StringDecoder2.getGuardFactor();
                    guardExpected = StringDecoder2.getGuardFactor();
                }
            }
        }
        catch (Exception exception) {
            throw exception;
        }
        // Only index entries were written, so the result has one entry per code point rather than
        // one per char.
        return new String(codePoints, 0, index);
    }
}
