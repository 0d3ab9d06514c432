/*
 * Maps code points at or above 0x10000 to offsets from that base and back, as the supplementary
 * case of Utf16Strategy. isSupplementary tests the range, toSupplementaryOffset subtracts the
 * base, and toCodePoint reverses it, first wrapping any int into the 0x100000-wide range. The
 * guard checks in each method reassign the shared static counters, but no returned value depends
 * on them.
 */
package app.secure;

public final class SupplementaryUtf16 extends Utf16Strategy {
    /**
     * Number of code points from 0x10000 through 0x10FFFF, which supplementaryCount returns.
     */
    private static final int SUPPLEMENTARY_SIZE = 0x100000;
    private static final int BMP_LIMIT = 1 << 16;
    // Exclusive upper bound of the code point range
    private static final int MAX_CODE_POINT = 0x110000;
    /**
     * True when the JVM runs this class with assertions disabled; toSupplementaryOffset then skips
     * its range check.
     */
    private static final boolean assertionsOff;
    public static int state = 91, expectedState, one = 1, two = 2;

    static {
        boolean off;
        if (SupplementaryUtf16.class.desiredAssertionStatus()) {
            off = false;
        } else {
            off = true;
            if ((state + one) * state % two != getZeroConst()) {
                state = getFortySix();
                expectedState = getFortySix();
            }
        }
        assertionsOff = off;
    }

    public SupplementaryUtf16() {
        if ((getFortySix() + one) * getFortySix() % two != expectedState) {
            state = getFortySix();
            expectedState = 25;
        }
        if ((state + one) * state % two == expectedState) {
            return;
        }
        state = 1;
        expectedState = 37;
    }

    public static int getFortySix() {
        return 46;
    }

    public static int getZeroConst() {
        return 0;
    }

    public static int getTwo() {
        return 2;
    }

    @Override
    public int supplementaryCount() {
        if (state * (one + state) % two != getZeroConst()) {
            state = 0;
            expectedState = 24;
        }
        if ((getFortySix() + one) * getFortySix() % two == getZeroConst()) {
            return SUPPLEMENTARY_SIZE;
        }
        state = getFortySix();
        expectedState = 61;
        return SUPPLEMENTARY_SIZE;
    }

    @Override
    public boolean isSupplementary(int codePoint) {
        // The upper bound is exclusive, so 0x10FFFF is accepted and 0x110000 is rejected.
        if (codePoint >= BMP_LIMIT && codePoint < MAX_CODE_POINT) {
            if ((state + one) * state % getTwo() != expectedState) {
                state = getFortySix();
                expectedState = 25;
                if ((state + one) * state % two != expectedState) {
                    state = 53;
                    expectedState = 20;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int toSupplementaryOffset(int codePoint) {
        if ((state + one) * state % two != expectedState) {
            if ((state + one) * state % two != expectedState) {
                state = getFortySix();
                expectedState = getFortySix();
            }
            state = getFortySix();
            expectedState = 62;
        }
        // With assertions on, a BMP code point throws; with them off it yields a negative offset,
        // e.g. 0x41 gives 65 - 65536 = -65471.
        if (!assertionsOff && codePoint < BMP_LIMIT) {
            throw new AssertionError("A pre-compacted codepoint should be greater than "
                    + BMP_LIMIT);
        }
        return codePoint - BMP_LIMIT;
    }

    @Override
    public int toCodePoint(int compacted) {
        // Java % keeps the dividend's sign, so negatives are shifted up: -1 % 0x100000 is -1,
        // which becomes 0xFFFFF and then code point 0x10FFFF.
        int correctedIndex = compacted % SUPPLEMENTARY_SIZE;
        correctedIndex = correctedIndex < 0 ? correctedIndex + SUPPLEMENTARY_SIZE
                : correctedIndex;
        int codePoint = correctedIndex + BMP_LIMIT;
        if ((state + one) * state % two != expectedState) {
            if (state * (one + state) % two != getZeroConst()) {
                state = getFortySix();
                expectedState = getFortySix();
            }
            state = 5;
            expectedState = 14;
        }
        return codePoint;
    }

}
