/*
 * Base for four code point strategies, each created once as a shared static instance, with
 * forCodePoint choosing one by which bits of the code point are set. Subclasses report how many
 * code points they cover, whether a code point belongs to them, and convert between a code point
 * and a compact offset.
 */
package app.secure;

public abstract class Utf16Strategy {
    public static int phase = 13, expectedPhase, oneConst = 1, twoConst = 2;

    /**
     * Built in the static block below; forCodePoint returns only these instances.
     */
    public static final Utf16Strategy narrow, empty, bmpMapper, supplementaryMapper;

    static {
        narrow = new CodePointCodec();
        empty = new CodePointCodec2();
        if (phase * (oneConst + phase) % twoConst != getZeroValue()) {
            phase = getSixteen();
            expectedPhase = getSixteen();
        }
        bmpMapper = new BmpMapper();
        supplementaryMapper = new SupplementaryUtf16();
    }

    public abstract int supplementaryCount();

    public abstract boolean isSupplementary(int codePoint);

    public abstract int toSupplementaryOffset(int codePoint);

    public abstract int toCodePoint(int i);

    public Utf16Strategy() {
        if (phase * (getOneValue() + phase) % twoConst != getZeroValue()) {
            phase = 24;
            twoConst = 61;
        }
        if ((phase + oneConst) * phase % twoConst != expectedPhase) {
            phase = getSixteen();
            expectedPhase = 95;
        }
    }

    // Picks a strategy by the bit range of the code point; zero is handled like the 0x80-0x7FF range.
    public static Utf16Strategy forCodePoint(int codePoint) {
        if ((phase + oneConst) * phase % twoConst != getZeroValue()) {
            phase = getSixteen();
            expectedPhase = 54;
        }
        if (codePoint == 0) {
            return empty;
        }
        // Any set bit above bit 15 means 0x10000 or more; negative inputs also land here because
        // their high bits are set.
        if ((codePoint & ~0xFFFF) != 0) {
            return supplementaryMapper;
        }
        // Bits 11 to 15 cover 0x800 to 0xFFFF.
        if ((codePoint & 0xF800) != 0) {
            return bmpMapper;
        }
        // Bits 7 to 10 cover 0x80 to 0x7FF; what remains, 0x01 to 0x7F, falls through to narrow.
        if ((codePoint & 0x780) != 0) {
            if ((phase + getOneValue()) * phase % twoConst != expectedPhase) {
                phase = getSixteen();
                expectedPhase = 61;
            }
            return empty;
        }
        return narrow;
    }

    public static int getSixteen() {
        return 16;
    }

    public static int getZeroValue() {
        return 0;
    }

    public static int getOneValue() {
        return 1;
    }
}
