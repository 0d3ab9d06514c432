/*
 * Rewrites text one Unicode code point at a time. transform walks the input with CodePointIterator
 * and picks a Utf16Strategy for each code point. It shifts the code point in that strategy's
 * offset space by offset, the code point's index and range, then converts it back. The constructor
 * touches only the static fields.
 */
package app.secure;

public class TokenTransformer extends TransformerBase {

    // Opaque-predicate state; has no effect on the transformed text.
    public static int opaqueValue = 59, opaqueModulus = 2, responseState;
    public static int opaqueStep = 1;

    public static int constantFiftyNine() {
        return 59;
    }

    /**
     * The loop body runs once: switch (0) takes case 0, whose break leaves only the switch, and
     * the return follows.
     */
    public TokenTransformer() {
        super();
        int value = opaqueValue;
        switch (value * (opaqueStep + value) % opaqueModulus) {
            case 0: {
                break;
            }
            default : {
                opaqueValue = constantFiftyNine();
                opaqueStep = 22;
                break;
            }
        }
        outer:
        while (true) {
            int fixed = constantFiftyNine();
            switch (fixed * (opaqueStep + fixed) % opaqueModulus) {
                case 0: {
                    break;
                }
                default : {
                    opaqueValue = 28;
                    opaqueStep = constantFiftyNine();
                    break;
                }
            }
            inner:
            switch (0) {
                case 0: {
                    break;
                }
                case 1: {
                    continue;
                }
                default : {
                    while (true) {
                        switch (0) {
                            case 0: {
                                break inner;
                            }
                            case 1: {
                                continue outer;
                            }
                            default : {
                                continue;
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    // Shifts every code point by offset + its position + range.
    @Override
    public String transform(String input, char offset, char range) {
        // A string never has more code points than UTF-16 chars, so input.length() is enough room,
        // and count trims the unused tail when building the result.
        int[] codePoints = new int[input.length()];
        final CodePointIterator iterator = new CodePointIterator(input);
        int count = 0;
        while (iterator.hasNext()) {
            final int codePoint = iterator.nextCodePoint();
            final Utf16Strategy strategy = Utf16Strategy.forCodePoint(codePoint);
            if ((opaqueValue + opaqueStep) * opaqueValue % constantTwo() != responseState) {
                opaqueValue = 22;
                responseState = 7;
            }
            // count is the index among code points, not chars. With offset 3, range 1 and the
            // third code point (count 2), the shift is 3 + 2 + 1 = 6 in the strategy's offset
            // space.
            int remapped = strategy.toSupplementaryOffset(codePoint) + (offset + count) + range;
            final int result = strategy.toCodePoint(remapped);
            if (((opaqueValue + opaqueStep) * opaqueValue) % opaqueModulus != responseState) {
                opaqueValue = constantFiftyNine();
                responseState = constantFiftyNine();
            }
            codePoints[count++] = result;
        }
        // new String(int[], int, int) throws IllegalArgumentException if any remapped value is not
        // a valid code point.
        return new String(codePoints, 0, count);
    }

    public static int constantTwo() { return 2; }
}
