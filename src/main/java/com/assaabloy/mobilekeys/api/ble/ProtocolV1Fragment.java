/*
 * Models one V1 protocol fragment: a header byte followed by at most 19 body bytes. parseFragment
 * decodes raw notification bytes into type, counter and body, and toBytes encodes them back,
 * putting the type in the top three bits of the header and the counter in the low five. The
 * constructor enforces both limits, so any encoded fragment is at most 20 bytes. Any exception
 * thrown while parsing is a RuntimeException, which the session's callback runnable turns into a
 * disconnect.
 */
package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;

/*package*/ class ProtocolV1Fragment {

    /**
     * Mask for the low five header bits; 31 is also the largest counter the constructor accepts.
     */
    private static final int COUNTER_BITS_FILTER = 31;

    /**
     * Counter value that, on an EXTENSION fragment, marks the end of a transaction.
     */
    static final int END_OF_TRANSACTION = 1;

    /**
     * Together with the header byte, this makes a full fragment at most 20 bytes.
     */
    static final int FRAGENT_BODY_MAX_SIZE = 19;

    // Header byte: upper three bits hold the type, lower five bits the counter.
    enum Type {

        INITIAL((byte)0x80),
        INTERMEDIATE((byte)0x00),
        FINAL((byte)0x40),
        STAND_ALONE((byte)0xC0),
        EXTENSION((byte)0xE0);

        private final byte code;

        Type(byte code) {
            this.code = code;
        }

        private static final byte TYPE_BIT_FILTER = (byte)0xE0;

        /**
         * Example: header 0x85 masks to 0x80, giving INITIAL (counter 5 is read separately). The
         * patterns 0x20, 0x60 and 0xA0 match no constant and throw.
         */
        public static Type fromHeader(byte header) {
            for (Type type : values()) {
                if (type.code == (header & TYPE_BIT_FILTER)) {
                    return type;
                }
            }

            throw new EnumConstantNotPresentException(Type.class, HexUtils.toHex((byte) (header & TYPE_BIT_FILTER)));
        }
    }

    private final byte[] body;
    private final int counter;
    private final Type type;

    public ProtocolV1Fragment(Type type, int counter, byte... body) {
        // Counters above 31 are rejected because they would spill into the type bits.
        if (counter > COUNTER_BITS_FILTER) {
            throw new IllegalArgumentException("Counter value must fit into five bits");
        }

        if (body.length > FRAGENT_BODY_MAX_SIZE) {
            throw new IllegalArgumentException("Fragment body max size exceeded. Allowed: " + FRAGENT_BODY_MAX_SIZE + ", sent: " + body.length);
        }

        this.type = type;
        this.counter = counter;
        this.body = body;
    }

    /**
     * A one-byte input gives an empty body, an empty array fails on fragment[0], and a body longer
     * than 19 bytes is rejected by the constructor. Example: C0 01 02 parses as STAND_ALONE,
     * counter 0, body 01 02.
     */
    public static ProtocolV1Fragment parseFragment(byte[] fragment) {
        return new ProtocolV1Fragment(
                Type.fromHeader(fragment[0]),
                (byte)(fragment[0] & COUNTER_BITS_FILTER), fragment.length > 1 ? Arrays.copyOfRange(fragment, 1, fragment.length) : new byte[0]);
    }

    public byte[] body() {
        return ArrayUtils.copy(body);
    }

    public int counter() {
        return counter;
    }

    @Override
    public boolean equals(Object o) {
        // Two fragments are equal when type, counter and body contents all match; hashCode
        // combines the same three fields.
        if (this == o) return true;
        if (!(o instanceof ProtocolV1Fragment)) return false;

        ProtocolV1Fragment that = (ProtocolV1Fragment) o;

        if (counter != that.counter) return false;
        if (!Arrays.equals(body, that.body)) return false;
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (type != null ? type.hashCode() : 0);
        result = 31 * result + counter;
        result = 31 * result + (body != null ? Arrays.hashCode(body) : 0);
        return result;
    }

    public boolean isEndOfTransaction() {
        // On the wire, this is the single header byte E1.
        return type == Type.EXTENSION && counter == END_OF_TRANSACTION;
    }

    public byte[] toBytes() {
        // Example: INITIAL with counter 3 and body AA encodes to 83 AA.
        byte[] fragment = new byte[body.length + 1];
        // Type and counter occupy separate bits of the header byte.
        //noinspection NumericCastThatLosesPrecision
        fragment[0] = (byte)(type.code | (counter & 0xFF));
        System.arraycopy(body, 0, fragment, 1, body.length);
        return fragment;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ProtocolV1Fragment{");
        sb.append("type=").append(type);
        sb.append(", counter=").append(counter);
        sb.append(", body=").append(HexUtils.toHex(body));
        sb.append('}');
        return sb.toString();
    }

    public Type type() {
        return type;
    }
}
