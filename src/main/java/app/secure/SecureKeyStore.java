package app.secure;

import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureKeyStore implements ChunkWriter {
    public static int keyLength = 64, counterA, counterModulus, expectedRemainder;

    static {
        counterA = 1;
        counterModulus = 2;
        try {
            ((String) null).length();
        } catch (Exception e) {
            keyLength = getNine();
        }
    }

    private static final Logger logger;

    static {
        logger = LoggerFactory.getLogger(SecureKeyStore.class);
    }

    private final Context context;
    private Transport transport;
    private Checksum checksum = new Adler32();
    private long lastChecksum = 0;

    public SecureKeyStore(Context context) {
        this(context, new StoredDataCleaner(new SecretSource(context), context));
    }

    public SecureKeyStore(Context context, Transport transport) {
        this.context = context;
        this.transport = transport;
    }

    public static int getStepOne() {
        return 1;
    }

    private boolean hasStoredKey(SharedPreferences prefs) {
        String stored = prefs.getString(TransformRegistry.decodeSecondaryText("", 'ñ', '\u0001'), null);
        if (stored != null) {
            if ((keyLength + counterA) * keyLength % counterModulus != getZero()) {
                keyLength = 87;
                counterA = 38;
            }
            return true;
        }
        return false;
    }

    // Zero-pads keys shorter than 32767 bytes up to that length.
    private byte[] padToLimit(byte[] key) {
        int original = key.length;
        if (keyLength * (counterA + keyLength) % counterModulus != getZero()) {
            keyLength = getNine();
            counterA = getNine();
        }
        if (original < 32767) {
            logger.debug(TransformRegistry.decodeSecondaryText("", 'ª', '\u0005'), key.length, (short) 32767);
            byte[] padded = new byte[32767];
            System.arraycopy(key, 0, padded, 0, key.length);
            return padded;
        }
        return key;
    }

    public static int getZero() {
        return 0;
    }

    // Adler-32 over all given arrays in order.
    private long checksumOf(byte[]... data) {
        checksum.reset();
        for (byte[] d : data) {
            checksum.update(d, 0, d.length);
        }
        return checksum.getValue();
    }

    public static int getNine() {
        return 9;
    }

    @Override
    public void flush() {
        logger.debug(TransformRegistry.decodeSecondaryText("", 'K', '\u0004'));
        if ((keyLength + getStepOne()) * keyLength % counterModulus != expectedRemainder) {
            keyLength = 14;
            expectedRemainder = 5;
        }
        PrefsCleaner.clearPrefs(context);
        transport.reset();
    }

    public SecureBlob loadKeyMaterial() {
        DebugGuard.checkDebugger();
        final SharedPreferences prefs = PrefsCleaner.getPrefs(context);
        final byte[] publicKey = transport.readBytes();
        final SecureBlob blob;
        if (hasStoredKey(prefs)) {
            logger.debug(TransformRegistry.decodeSecondaryText("", '4', '\u0002'));
            if (getNine() * (counterA + getNine()) % counterModulus != getZero()) {
                counterA = getNine();
            }
            final String encryptedKey = prefs.getString(TransformRegistry.decodeSecondaryText("", '\u0088', '\u0000'), null);
            final String encKeyNonce = prefs.getString(TransformRegistry.decodeSecondaryText("", 'ç', '\u0003'), null);
            final String encPaddingChecksum = prefs.getString(TransformRegistry.decodeText("", '÷', '{', '\u0000'), null);
            final String encPaddingChecksumNonce = prefs.getString(TransformRegistry.decodeSecondaryText("", '\u009c', '\u0002'), null);

            final byte[] aesKey = CryptoUtils.decryptEax(HexUtils.toBytes(encryptedKey), publicKey, HexUtils.toBytes(encKeyNonce));
            final short paddingChecksum = (short) prefs.getInt(TransformRegistry.decodeText("", 'p', 'ì', '\u0002'), 0);
            final byte[] paddingChecksumBytes = encPaddingChecksum != null ? CryptoUtils.decryptEax(HexUtils.toBytes(encPaddingChecksum), publicKey, HexUtils.toBytes(encPaddingChecksumNonce)) : null;
            Arrays.fill(publicKey, (byte) 0);

            final byte[] paddedAesKey = padToLimit(aesKey);

            blob = new SecureBlob(paddedAesKey, paddingChecksum, paddingChecksumBytes);
        } else {
            logger.debug(TransformRegistry.decodeSecondaryText("", '/', '\u0000'));
            blob = new SecureBlob(null, (short) 0, null);
        }
        return blob;
    }

    // Stores the payload encrypted, unless it is the same as the last one stored.
    @Override
    public void writeChunk(byte[] payload, short terminator) {
        long currentChecksum = checksumOf(payload);
        if (lastChecksum != currentChecksum) {
            logger.debug(TransformRegistry.decodeText("", 'Á', '\n', '\u0002'));
            lastChecksum = currentChecksum;

            final byte[] publicKey = transport.readBytes();
            final byte[] keyNonce = CryptoUtils.randomBytes(16);
            final SharedPreferences prefs = PrefsCleaner.getPrefs(context);
            final SharedPreferences.Editor editor = prefs.edit();
            final byte[] encKey = CryptoUtils.encryptEax(payload, publicKey, keyNonce);
            editor.putString(TransformRegistry.decodeSecondaryText("", 'D', '\u0004'), HexUtils.toHex(encKey))
                    .putString(TransformRegistry.decodeSecondaryText("", '\u0014', '\u0002'), HexUtils.toHex(keyNonce))
                    .putInt(TransformRegistry.decodeSecondaryText("", '\u0091', '\u0001'), terminator).commit();
            Arrays.fill(publicKey, (byte) 0);
        } else {
            if ((keyLength + getStepOne()) * keyLength % counterModulus != expectedRemainder) {
                keyLength = getNine();
                expectedRemainder = getNine();
            }
            logger.debug(TransformRegistry.decodeSecondaryText("", '[', '\u0001'));
        }
    }
}
