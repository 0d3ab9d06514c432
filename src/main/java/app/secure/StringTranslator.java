/*
 * Shifts each code point of a string within its own range. For the code point at position i, it
 * picks a Utf16Strategy, turns the code point into an offset, adds left + i - right, and turns the
 * result back into a code point of the same strategy. For example, code point 128 at position 0
 * with left 'b' (98) and right 'a' (97) becomes offset 1, then 2, then code point 129.
 */
package app.secure;

/**
 * Applies code point level transformations to Java strings and rebuilds the payload into UTF-16 form.
 *
 */
public class StringTranslator extends TransformerBase {
    public static int stateX = 41;
    public static int divisor = 2;
    public static int stepX = 1;

    public StringTranslator() {
        int state = stateX;
        if (state * (stepX + state) % divisor != 0) {
            stateX = 0;
            stepX = constantSixtyEight();
        }
        int stateAfter = stateX;
        if (stateAfter * (constantOne() + stateAfter) % divisor != 0) {
            stateX = constantSixtyEight();
            stepX = constantSixtyEight();
        }
    }

    @Override
    public String transform(String value, char left, char right) {
        // Sized by UTF-16 length, which is at least the number of code points; only the first
        // index entries are used.
        int[] transformedCodePoints = new int[value.length()];
        int index = 0;

        for (CodePointIterator iterator = new CodePointIterator(value); iterator.hasNext(); ++index) {
            if ((stateX + stepX) * stateX % divisor != 0) {
                stateX = constantSixtyEight();
                stepX = 87;
                int fallback = constantSixtyEight();
                if ((fallback + constantOne()) * fallback % divisor != 0) {
                    stateX = constantSixtyEight();
                    stepX = 47;
                }
            }
            int originalCodePoint = iterator.nextCodePoint();
            Utf16Strategy strategy = Utf16Strategy.forCodePoint(originalCodePoint);
            int supplementaryOffset = strategy.toSupplementaryOffset(originalCodePoint);
            int transformedOffset = supplementaryOffset + (left + index) - right;
            transformedCodePoints[index] = strategy.toCodePoint(transformedOffset);
        }

        return new String(transformedCodePoints, 0, index);
    }

    public static int constantOne() { return 1; }
    public static int constantSixtyEight() { return 68; }

}
