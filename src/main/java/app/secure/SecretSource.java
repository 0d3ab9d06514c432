/*
 * Keeps a hex-encoded random key of BLOCK_SIZE bytes in PrefsCleaner's preferences file. getSecret
 * creates the key lazily through refreshKey when it is absent, then reads it back. After
 * PrefsCleaner.clearPrefs, the next read makes a new key.
 */
package app.secure;

import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

/**
 * The device secret of the soft secure element: a random AES-128 key made on first use and kept in
 * its preferences; refreshKey replaces it with a new one.
 */
public class SecretSource extends CipherStore {

    private static final String SECRET_KEY = "secretSource";

    private final SharedPreferences preferences;

    public SecretSource(Context context) {
        this.preferences = PrefsCleaner.getPrefs(context);
    }

    /**
     * A copy of the key, which the cipher wipes after use.
     */
    @Override
    public byte[] getKey() {
        return getSecret();
    }

    public byte[] getSecret() {
        String secret = preferences.getString(SECRET_KEY, null);
        if (secret == null) {
            refreshKey();
            secret = preferences.getString(SECRET_KEY, null);
        }
        return HexUtils.toBytes(secret);
    }

    @Override
    public void refreshKey() {
        // commit writes synchronously, so the getString that follows in getSecret already sees the
        // new value.
        preferences.edit().putString(SECRET_KEY, HexUtils.toHex(CryptoUtils.randomBytes(BLOCK_SIZE))).commit();
    }
}
