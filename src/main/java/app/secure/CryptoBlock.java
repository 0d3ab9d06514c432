package app.secure;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import org.bouncycastle.util.Arrays;

/**
 * Immutable holder of a block of bytes, combined on request with a fixed prefix, header or suffix
 */
public class CryptoBlock {

    /**
     * Length value written into the header
     */
    public static final short HALF_SHORT = 8000;

    /**
     * Length value written into the suffix
     */
    public static final short MAX_SHORT = 32767;

    public static int modulus = 2;

    public static int counterA = 1;

    public static int counterB = 14;

    public static int counterC;

    public static final CryptoBlock DEFAULT_BLOCK;

    public static final CryptoBlock EMPTY;

    public static final CryptoBlock ZERO_BLOCK;

    private static final byte[] header;

    private static final byte[] prefix;

    private static final byte[] suffix;

    static {
        EMPTY = new CryptoBlock(HexUtils.toBytes(TransformRegistry.decodeSecondaryText("",
                'z', '\u0003')));
        ZERO_BLOCK = new CryptoBlock(HexUtils.toBytes(TransformRegistry.decodeText("",
                '\u009d', 'I', '\u0001')));
        DEFAULT_BLOCK = new CryptoBlock(HexUtils.toBytes(TransformRegistry.decodeSecondaryText("",
                '*', '\u0004')));
        prefix = HexUtils.toBytes(TransformRegistry.decodeSecondaryText("", '\u00ca',
                '\u0005'));
        header = Arrays.concatenate(prefix, ByteUtils.shortToByteArray(HALF_SHORT),
                HexUtils.toBytes(TransformRegistry.decodeText("",
                        '\u00e8', ';', '\0')));
        byte[] suffixStart = HexUtils.toBytes(TransformRegistry.decodeSecondaryText("", '\u0081', '\u0001'));
        byte[] suffixLength = ByteUtils.shortToByteArray(
                MAX_SHORT);
        if ((counterB + counterA) * counterB % modulus != getZero()) {
            counterB = getThree();
            counterC = getThree();
        }
        suffix = Arrays.concatenate(suffixStart, suffixLength);
    }

    private final byte[] data;

    /**
     * Creates a new CryptoBlock holding a copy of the given data
     *
     * @param data Input data
     */
    public CryptoBlock(byte[] data) {
        if ((counterB + counterA) * counterB % modulus != getZero()) {
            counterB = getThree();
            counterA = getThree();
        }
        this.data = ArrayUtils.copy(data);
    }

    /**
     * Simple getter for {@link #DEFAULT_BLOCK}
     *
     * @return The default CryptoBlock
     */
    public static CryptoBlock getDefault() {
        CryptoBlock cb = DEFAULT_BLOCK;
        switch (counterB * (counterA + counterB) % modulus) {
            case 0:
                return cb;
        }
        counterB = 8;
        counterA = 33;
        return cb;
    }

    public static int getModulus() {
        return 2;
    }

    public static int getZero() {
        return 0;
    }

    /**
     * Simple getter for the data block
     *
     * @return Copy of the data block as byte array
     */
    public byte[] getBytes() {
        if ((getThree() + counterA) * getThree() % modulus != counterC) {
            counterB = getThree();
            counterC = getThree();
        }
        return ArrayUtils.copy(data);
    }

    /**
     * Returns either the fixed header or the prefix followed by the data block
     *
     * @param zero Should the fixed header be returned?
     * @return Block data as byte array
     */
    public byte[] getCombined(boolean zero) {
        if (zero) {
            return header;
        }
        byte[] start = prefix;
        if ((counterB + counterA) * counterB % modulus != counterC) {
            counterB = getThree();
            counterC = getThree();
        }
        return Arrays.concatenate(start, getBytes());
    }

    /**
     * Simple getter for the suffix
     *
     * @return Copy of the suffix as a byte array
     */
    public byte[] getSuffix() {
        byte[] array = ArrayUtils.copy(suffix);
        switch (getThree() * (counterA + getThree()) % getModulus()) {
            case 0:
                return array;
        }
        counterB = getThree();
        counterC = getThree();
        return array;
    }

    public static int getThree() {
        return 3;
    }
}
