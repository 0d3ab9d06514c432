/*
 * Holds HOTP material under tag DF47 in one of two modes. Built from a counter and a shared
 * secret, it is a PUT entry whose data is the 8-byte big-endian counter followed by the secret.
 * Built by the parser from card data, it is a GET entry holding a 20-byte HMAC, from which format
 * extracts a decimal one-time password. The state field keeps each mode from being used as the
 * other.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.util.bytes.Validator;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class HotpSecret extends AmrEntry {
    public final static SeosTag HOTP_TAG = new SeosTag(0xDF47);
    private HotpState state;

    public HotpSecret(long counter, byte[] sharedSecret) {
        super(HOTP_TAG, buildHotpInput(counter, sharedSecret), false, Priority.RESERVED_TAGS_PRIORITY);
        this.state = HotpState.PUT;
    }

    HotpSecret(byte[] seosData) {
        super(HOTP_TAG, seosData, false, Priority.RESERVED_TAGS_PRIORITY);
        // 20 bytes matches an HMAC-SHA1 output; format relies on it, reading at most bytes 15 to
        // 18.
        Validator.length(seosData, 20, "Seos HOTP HMAC");
        this.state = HotpState.GET;
    }

    /**
     * Pads with leading zeros, e.g. padLeft(6, 42) gives "000042"; a number already longer than
     * length is returned as is.
     */
    final static String padLeft(final int length, final int number) {
        final StringBuilder stringBuilder = new StringBuilder(Integer.toString(number));
        while (stringBuilder.length() < length) {
            stringBuilder.insert(0, "0");
        }
        return stringBuilder.toString();
    }

    private static byte[] buildHotpInput(long counter, byte[] sharedSecret) {
        // The secret must be 1 to 64 bytes and the counter non-negative, so the buffer is 9 to 72
        // bytes.
        Validator.length(sharedSecret, 1, 64, "sharedSecret");
        Validator.notNegative(counter, "counter");

        ByteBuffer buffer = ByteBuffer.allocate(8 + sharedSecret.length);
        // ByteBuffer writes big-endian by default, so counter 1 becomes 00 00 00 00 00 00 00 01.
        buffer.putLong(counter);
        buffer.put(sharedSecret);

        return buffer.array();
    }

    public String format(int size) {
        // Only a GET-state object, read from the card, holds a hash to format.
        if (state != HotpState.GET) {
            throw new IllegalStateException("Hash not initialized, SeosHotp needs to be read from Seos to contain a valid OTP");
        }

        final byte[] hash = Arrays.copyOf(seosData(), seosData().length);
        // put selected bytes into result int
        final int offset = hash[hash.length - 1] & 0xf;

        // Masking the top bit keeps the 31-bit value non-negative before the modulo.
        final int binary = ((hash[offset] & 0x7f) << 24) |
                ((hash[offset + 1] & 0xff) << 16) |
                ((hash[offset + 2] & 0xff) << 8) |
                (hash[offset + 3] & 0xff);

        // For example, size 6 keeps binary mod 1,000,000; the division runs in double and is cast
        // back to int.
        final int otp = (int) (binary % Math.pow(10, size));
        return padLeft(size, otp);
    }

    @Override
    public boolean writeEmpty() {
        // A GET-state object holds only a hash, not a counter and secret, so writing it is
        // refused.
        if (state == HotpState.GET) {
            throw new IllegalStateException("SeosHotp not correctly initialized. You can't write a SeosHotp read from Seos, counter and shared secret required");
        }
        return super.writeEmpty();
    }

    enum HotpState {
        GET, PUT
    }

    static class HotpParser implements TlvParser<HotpSecret> {
        @Override
        public boolean canParse(SeosTag tag, byte[] data) {
            return tag.equals(HotpSecret.HOTP_TAG);
        }

        @Override
        public HotpSecret parse(SeosTag tag, byte[] data) {
            // The constructor checks for 20 bytes, so data of another length throws here.
            return new HotpSecret(data);
        }
    }
}
