/*
 * Because isSupplementary is always false and supplementaryCount is 0, no caller takes a
 * supplementary path through this strategy. Both conversions return their argument, so 0x4E2D
 * stays 0x4E2D.
 */
package app.secure;

/**
 * The Utf16Strategy for code points 0x800 to 0xFFFF, whose mapping is not in this project: it maps
 * nothing and hands each value back unchanged.
 */
public final class BmpMapper extends Utf16Strategy {

    @Override
    public int supplementaryCount() {
        return 0;
    }

    @Override
    public boolean isSupplementary(int codePoint) {
        return false;
    }

    @Override
    public int toSupplementaryOffset(int codePoint) {
        return codePoint;
    }

    @Override
    public int toCodePoint(int i) {
        return i;
    }
}
