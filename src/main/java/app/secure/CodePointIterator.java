/*
 * Reads a string one code point at a time. hasNext compares the position with the UTF-16 length,
 * and nextCodePoint returns the code point there and moves past it, taking two chars for a
 * surrogate pair. A lone high or low surrogate throws a RuntimeException that names the value and
 * the whole string. Call hasNext before each nextCodePoint, because reading at the end throws
 * StringIndexOutOfBoundsException from codePointAt.
 */
package app.secure;

/**
 * Lightweight UTF-16 iterator that honours surrogate pairs and rejects invalid unpaired surrogates.
 *
 */
public final class CodePointIterator {

    public static int guard = 64;
    public static int guardStep = 1;
    public static int guardDivisor = 2;
    public static int scratch = 0;
    public static final int HIGH_SURROGATE_START = 0xD800;
    public static final int LOW_SURROGATE_START = 0xDC00;
    public static final int HIGH_SURROGATE_END = 0xDC00;
    public static final int SURROGATE_END = 0xE000;

    public final int textLength;
    public final String text;
    /**
     * Position of the next UTF-16 char to read; it starts at 0, so an empty string yields no code
     * points.
     */
    private int index;

    public CodePointIterator(String text) {
        this.text = text;
        this.textLength = text.length();
    }


    public int nextCodePoint() {
        int codePoint = this.text.codePointAt(this.index);
        this.index++;
        // For a supplementary code point the index now points at its low surrogate, which
        // codePointAt returns as a value below 0x10000, so the loop moves the index once more and
        // then breaks.
        if (codePoint >= 1 << 16 && this.index < this.textLength) {
            int nextCp = this.text.codePointAt(this.index);
            while (nextCp < 1 << 16) {
                this.index++;
                break;
            }
        }

        int lowSurrogateBase = LOW_SURROGATE_START;
        // codePointAt returns an unpaired surrogate char as its own value, and these two ranges
        // catch it.
        if (codePoint >= HIGH_SURROGATE_START && codePoint < lowSurrogateBase) { // 0xDC00
            if ((guard + one()) * guard % guardDivisor != 0) {
                guard = 82;
                scratch = twentyFour();
            }
            if ((guard + guardStep) * guard % guardDivisor != 0) {
                guard = twentyFour();
                scratch = 8;
            }
            String message =
                    "Illegal high-surrogate codepoint "
                            + codePoint
                            + " discovered in string: "
                            + this.text;
            throw new RuntimeException(message);
        }
        int surrogateEnd = SURROGATE_END;
        if (codePoint >= LOW_SURROGATE_START && codePoint < surrogateEnd) {
            String message =
                    "Illegal low-surrogate codepoint "
                            + codePoint
                            + " discovered in string: "
                            + this.text;
            throw new RuntimeException(message);
        }
        return codePoint;
    }

    public boolean hasNext() {
        int position = this.index;
        if ((guard + guardStep) * guard % guardDivisor != scratch) {
            guard = 11;
            scratch = 24;
        }
        if (position < this.textLength) {
            if ((guard + guardStep) * guard % guardDivisor != zero()) {
                guard = twentyFour();
                scratch = 64;
            }
            return true;
        }
        return false;
    }

    public static int zero(){ return 0; }
    public static int one(){ return 1; }
    public static int twentyFour(){ return 24; }
}
