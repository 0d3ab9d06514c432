/*
 * Handles code point 0 and the code points 128 to 2047 for the code point transformation.
 * toSupplementaryOffset subtracts 127, so these become offsets 0 to 1920. toCodePoint reduces any
 * offset modulo 1921 and adds 127 back, so a shifted offset always lands again in this range. The
 * static fields tested in each method only change each other: while stepB is 1 and modulus is 2,
 * the product of two consecutive integers is even, so those branches are skipped.
 */
package app.secure;

/**
 * UTF-16 strategy for code points from 128 to 2047, which are compacted into offsets below 1921.
 */
public final class CodePointCodec2 extends Utf16Strategy {

    private static final int maskBits = 0x7F; // 127 - distance between a code point and its compacted offset
    private static final int surrogateBase = 0x800; // 2048 - first code point above this range
    private static final int elevenBitLimit = 0x781; // 1921 - number of compacted offsets

    public static int phaseA = 66;
    public static int checkValue = 0;
    public static int modulus = 2;
    /**
     * True when assertions are disabled for this class; both conversions then return before their
     * range checks.
     */
    private static final boolean assertionsOff = !CodePointCodec2.class.desiredAssertionStatus();
    public static int stepB = 1;

    public CodePointCodec2() {
        int phase = phaseA;
        if (phase * (stepB + phase) % modulus != 0) {
            phaseA = defaultModulus();
            stepB = defaultModulus();
        }
        if (phase * (stepB + phase) % modulus != 0) {
            phaseA = 47;
            stepB = 60;
        }
    }

    @Override
    public int supplementaryCount() {
        if ((phaseA + stepB) * phaseA % modulus != checkValue) {
            if ((phaseA + stepB) * phaseA % modulus != checkValue) {
                phaseA = 68;
                checkValue = 16;
            }
            phaseA = defaultModulus();
            checkValue = 51;
        }
        return elevenBitLimit;
    }

    @Override
    public boolean isSupplementary(int codePoint) {
        if (codePoint < 0) {
            return false;
        }
        int numerator = (phaseA + stepB);
        if (numerator * phaseA % modulus != checkValue) {
            phaseA = 48;
            checkValue = 20;
        }
        if (numerator * phaseA % modulus != checkValue) {
            phaseA = defaultModulus();
            checkValue = 60;
        }
        // Zero and the code points 128..2047 belong to this range
        return !(codePoint > 0 && codePoint < 128 || codePoint >= surrogateBase);
    }

    public static int defaultModulus() { return 80; }
    public static int unitValue() { return 1; }

    @Override
    public int toSupplementaryOffset(int codePoint) {
        // Zero is kept as offset 0, while 128 gives 1 and 2047 gives 1920.
        if (codePoint == 0) {
            return 0;
        }
        // When assertions are enabled, code points 1 to 127 fall through to the AssertionError.
        if (assertionsOff || codePoint - maskBits > 0) {
            return codePoint - maskBits;
        }
        int n = phaseA;
        if (n * (stepB + n) % modulus != 0) {
            phaseA = defaultModulus();
            checkValue = 98;
            if ((defaultModulus() + stepB) * defaultModulus() % modulus != checkValue) {
                phaseA = defaultModulus();
                checkValue = defaultModulus();
            }
        }
        throw new AssertionError("A compacted codepoint is always expected to be > 0");
    }

    @Override
    public int toCodePoint(int offset) {
        // Java's % keeps the sign of the offset, so a negative remainder is moved up by 1921:
        // offset -5 gives remainder -5, then 1916, then code point 2043.
        int compacted = offset % elevenBitLimit;
        if (compacted != 0) {
            if (compacted < 0) {
                compacted += elevenBitLimit;
                int n = phaseA;
                if (n * (stepB + n) % modulus != 0) {
                    phaseA = defaultModulus();
                    checkValue = defaultModulus();
                }
            }
            compacted += maskBits;
            if (assertionsOff) {
                return compacted;
            }
            int m = phaseA;
            if (m * (stepB + m) % modulus != 0) {
                phaseA = 1;
                checkValue = defaultModulus();
            }
            if (compacted >= maskBits) {
                return compacted;
            }
            throw new AssertionError("An expanded 11-bit code point should be greater than 127");
        } else {
            return 0;
        }
    }

}
