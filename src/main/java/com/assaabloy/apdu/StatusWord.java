package com.assaabloy.apdu;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

/**
 * ISO 7816 status word (SW1 SW2). {@link #parse} hands back the constant for a known value, so
 * constants may be compared with ==. BYTES_REMAINING stands for every 61xx: its SW2 is the count,
 * so parse keeps the word it read, and only equals matches it to BYTES_REMAINING.
 */
public final class StatusWord {

    public static final StatusWord NO_ERROR = new StatusWord(0x90, 0x00);
    public static final StatusWord BYTES_REMAINING = new StatusWord(0x61, 0x00);
    public static final StatusWord SECURITY_STATUS_NOT_SATISFIED = new StatusWord(0x69, 0x82);
    public static final StatusWord CONDITIONS_NOT_SATISFIED = new StatusWord(0x69, 0x85);
    public static final StatusWord COMMAND_NOT_ALLOWED = new StatusWord(0x69, 0x86);
    public static final StatusWord FILE_NOT_FOUND = new StatusWord(0x6A, 0x82);
    public static final StatusWord UNKNOWN = new StatusWord(0x6F, 0x00);

    private static final StatusWord[] KNOWN = {NO_ERROR, SECURITY_STATUS_NOT_SATISFIED,
            CONDITIONS_NOT_SATISFIED, COMMAND_NOT_ALLOWED, FILE_NOT_FOUND, UNKNOWN};

    private final int sw1;
    private final int sw2;

    private StatusWord(int sw1, int sw2) {
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    public static StatusWord parse(byte[] sw) {
        StatusWord parsed = new StatusWord(sw[0] & 0xFF, sw[1] & 0xFF);
        for (StatusWord known : KNOWN) {
            if (known.equals(parsed)) {
                return known;
            }
        }
        return parsed;
    }

    /**
     * @return SW2 of a 61xx word: the number of bytes GET RESPONSE may fetch (0 means 256)
     */
    public byte bytesRemaining() {
        return (byte) sw2;
    }

    public byte[] toBytes() {
        return new byte[]{(byte) sw1, (byte) sw2};
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StatusWord)) return false;
        StatusWord that = (StatusWord) o;
        return sw1 == that.sw1 && (sw2 == that.sw2 || sw1 == 0x61);
    }

    @Override
    public int hashCode() {
        return sw1 == 0x61 ? sw1 << 8 : (sw1 << 8) | sw2;
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
