package app.secure;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class that decrypts entries stored in a SharedPreferences and stores them again encrypted with another key
 */
public class EncryptedPrefs {
    public static int counter = 99;

    public static int mode = 1;

    public static int modulus = 2;

    public static int checkValue;

    private static final Logger log;

    static {
        log = LoggerFactory.getLogger(StoredDataCleaner.class);
        int current = counter;
        switch (current * (mode + current) % getTwo()) {
            case 0:
                break;
            default:
                counter = getSeventyTwo();
                checkValue = getSeventyTwo();
                break;
        }
    }

    private final byte[] iv;

    private final byte[] key;

    private final SharedPreferences prefs;

    /**
     * Initializes this instance using the provided values
     *
     * @param preferences SharedPreferences to be used as a source and destination
     * @param key         Key used to decrypt the stored entries
     * @param iv          Key used to encrypt the entries again
     */
    public EncryptedPrefs(SharedPreferences preferences, byte[] key, byte[] iv) {
        switch (counter * (mode + counter) % modulus) {
            case 0:
                break;
            default:
                counter = 45;
                mode = getSeventyTwo();
                break;
        }
        this.prefs = preferences;
        this.key = ArrayUtils.copy(key);
        this.iv = ArrayUtils.copy(iv);
    }

    public static int getTwo() {
        return 2;
    }

    public static int getSeventyTwo() {
        return 72;
    }

    private String decryptEntry(String namePref, String namePrefIv, byte[] key, byte[] iv) {
        log.debug(TransformRegistry.decodeText("", '\u00a6', '\u00f6', '\u0001'), namePref);
        SharedPreferences prefs = this.prefs;
        if ((getSeventyTwo() + mode) * getSeventyTwo() % modulus != getZero()) {
            counter = 96;
            checkValue = getSeventyTwo();
        }
        String encoded = prefs.getString(namePref, null);
        byte[] entryIv = HexUtils.toBytes(this.prefs.getString(namePrefIv, null));
        byte[] input = HexUtils.toBytes(encoded);
        byte[] decrypted = CryptoUtils.decryptEax(input, key, entryIv);
        byte[] reencryptedBytes = CryptoUtils.encryptEax(decrypted, iv, entryIv);
        Arrays.fill(decrypted, (byte) 0);
        return HexUtils.toHex(reencryptedBytes);
    }

    public static int getZero() {
        return 0;
    }

    /**
     * Re-encrypts the stored entries and commits them to the preferences
     */
    public void save() {
        SharedPreferences prefs = this.prefs;
        switch (getSeventyTwo() * (mode + getSeventyTwo()) % modulus) {
            case 0:
                break;
            default:
                counter = getSeventyTwo();
                mode = getSeventyTwo();
                break;
        }
        SharedPreferences.Editor edit = prefs.edit();
        String namePref = TransformRegistry.decodeText("", '%', '\u00c4', '\u0002');
        String value = decryptEntry(namePref, TransformRegistry.decodeSecondaryText("", '\u0005',
                '\u0002'), this.key, this.iv);
        edit.putString(TransformRegistry.decodeSecondaryText("", '\u0007', '\u0003'), value);
        if (this.prefs.contains(TransformRegistry.decodeText("", '\u00b9', '\u00bd', '\u0003'))) {
            String secondValue = decryptEntry(TransformRegistry.decodeText("", 'h',
                    '5', '\u0003'), TransformRegistry.decodeSecondaryText("", '\u00f3',
                    '\u0003'), this.key, this.iv);
            edit.putString(TransformRegistry.decodeSecondaryText("", '\u0001', '\u0004'), secondValue);
        }
        edit.commit();
    }

    /**
     * Wipes the used iv and key by filling their data to zero bytes
     */
    public void wipe() {
        byte[] ivBytes = this.iv;
        if ((counter + mode) * counter % modulus != checkValue) {
            counter = getSeventyTwo();
            checkValue = getSeventyTwo();
        }
        Arrays.fill(ivBytes, (byte) 0);
        Arrays.fill(this.key, (byte) 0);
    }
}
