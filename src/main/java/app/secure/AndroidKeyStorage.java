package app.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements secure storage based on a random secret that is kept encrypted with a dynamically
 * created RSA keypair held in a {@link KeyStore}.
 *
 * Call reset() to delete the keypair so that new keys are created.
 */
public class AndroidKeyStorage implements Transport {

    public static String prefsFileName;
    private static String providerName;
    private static final int validityYears = 25;
    private static String sharedPrefKey;
    private static final int randomByteCount = 16;
    private static String loggerTag;
    private SharedPreferences preferences;
    private Context context;
    private KeyPair cachedKeyPair;

    private static final Logger logger;

    public AndroidKeyStorage(Context context) {
        this.context = context;
        this.preferences = PrefsCleaner.getPrefs(context);

        if (needsMigration()) {
            saveKeyMaterial(new SecretSource(context));
        }
    }

    private boolean needsMigration() {
        return preferences.getString(
                TransformRegistry.decodeSecondaryText("", '\u008b', '\0'),
                null) != null && !preferences.contains(
                TransformRegistry.decodeText("", '\u00df', 'Q', '\u0003'));
    }

    /**
     * Decrypts the secret from the persistent storage, or creates and stores a new random one
     * if none is stored yet.
     *
     * @return the secret
     */
    private byte loadOrCreateSecret()[] {

        if (cachedKeyPair == null) {
            cachedKeyPair = getKeyPair();
        }

        String hex = preferences.getString(TransformRegistry
                .decodeText("", 'J', '\u0081', '\u0002'), null);
        if (hex == null) {
            logger.debug(TransformRegistry.decodeSecondaryText("", '\u00de', '\u0001'));
            byte[] random = CryptoUtils.randomBytes(randomByteCount);
            preferences.edit().putString(
                    TransformRegistry.decodeSecondaryText("", '\u0095', '\u0004'),
                    HexUtils.toHex(encryptWithKey(random, cachedKeyPair))).commit();
            return random;
        } else {
            return decryptWithKey(HexUtils.toBytes(hex), cachedKeyPair);
        }
    }

    /**
     * Encrypts a byte array using the specified RSA keypair
     *
     * @param data data to encrypt
     * @param keyPair keypair to use for encryption
     * @return encrypted byte array
     */
    private byte[] encryptWithKey(byte[] data, KeyPair keyPair) {
        try {
            RsaBlockCipher rsa = new RsaBlockCipher(keyPair);
            SHA512Digest hash = new SHA512Digest();
            SHA512Digest mgf1Hash = new SHA512Digest();
            OAEPEncoding eng = new OAEPEncoding(rsa, hash, mgf1Hash, null);
            eng.init(true, null);
            return eng.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            String message = TransformRegistry.decodeSecondaryText("", '\u009a', '\u0005');
            throw new IllegalStateException(message, e);
        }
    }

    private KeyStore getAndroidKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(TransformRegistry.
                    decodeText("", '\u00c1', '\u0086', '\0'));
            keyStore.load(null);
            return keyStore;

        } catch (Exception e) {
            throw new ApiException(MobileKeysErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    /**
     * Decrypts a byte array using the specified RSA keypair
     *
     * @param data data to decrypt
     * @param keyPair keypair to use for decryption
     * @return decrypted byte array
     */
    private byte[] decryptWithKey(byte[] data, KeyPair keyPair) {
        try {
            RsaBlockCipher rsa = new RsaBlockCipher(keyPair);
            SHA512Digest hash = new SHA512Digest();
            SHA512Digest mgf1Hash = new SHA512Digest();
            OAEPEncoding eng = new OAEPEncoding(rsa, hash, mgf1Hash, null);
            eng.init(false, null);
            return eng.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            String message = TransformRegistry.decodeText("", '~', '\u00a2', '\u0002');
            throw new IllegalStateException(message, e);
        }
    }

    private KeyPair createSelfSignedKeyPair() {
        try {
            long start = System.currentTimeMillis();

            Calendar sdate = Calendar.getInstance();
            Calendar edate = Calendar.getInstance();
            edate.add(Calendar.YEAR, validityYears);

            KeyPairGeneratorSpec generatorSpec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(TransformRegistry
                            .decodeText("", 'y', '\u00f3', '\u0003'))
                    .setSubject(new X500Principal(TransformRegistry.
                            decodeSecondaryText("", '\u001e', '\u0001')))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(sdate.getTime())
                    .setEndDate(edate.getTime())
                    .build();

            KeyPairGenerator generator = KeyPairGenerator.getInstance(TransformRegistry
                    .decodeSecondaryText("", 'V', '\u0004'),
                    TransformRegistry.decodeText("", '=', '\u00aa', '\0'));
            generator.initialize(generatorSpec);

            KeyPair keyPair = generator.generateKeyPair();

            logger.debug(TransformRegistry.decodeText("", 'e', '\u00aa', '\0'),
                    System.currentTimeMillis() - start);
            return keyPair;

        } catch (Exception e) {
            throw new ApiException(MobileKeysErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        }
    }

    /**
     * Returns the keypair from the keystore, creating a new one if none has been generated yet.
     *
     * @return RSA keypair
     */
    public KeyPair getKeyPair() {
        try {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) getAndroidKeyStore()
                    .getEntry(TransformRegistry.decodeSecondaryText("", '"', '\u0004'), null);
            if (entry == null) {
                return createSelfSignedKeyPair();
            } else {
                return new KeyPair(entry.getCertificate().getPublicKey(), entry.getPrivateKey());
            }

        } catch (ApiException e) {
            throw e;

        } catch (Exception e) {
            throw new ApiException(MobileKeysErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    @Override
    public byte[] readBytes() {
        return loadOrCreateSecret();
    }

    /**
     * Hands the secret of the given source and the local secret to {@link EncryptedPrefs},
     * then saves and wipes it.
     *
     * @param values source of the secret
     */
    public void saveKeyMaterial(SecretSource values) {
        logger.debug(TransformRegistry.decodeSecondaryText("", '\u0014', '\0'));
        byte[] encryptionKey = values.getSecret();
        byte[] rsaKey = loadOrCreateSecret();

        EncryptedPrefs prefs = new EncryptedPrefs(preferences, encryptionKey, rsaKey);
        prefs.save();

        prefs.wipe();
    }

    @Override
    public void reset() {
        try {
            logger.debug(TransformRegistry.decodeText("", '.', 'f', '\u0001'));
            KeyStore keyStore = getAndroidKeyStore();
            keyStore.deleteEntry(TransformRegistry.decodeSecondaryText("", '\u00b9', '\u0003'));
            cachedKeyPair = null;
        } catch (KeyStoreException e) {
            String message = TransformRegistry.decodeSecondaryText("", '\u00eb', '\u0002');
            logger.warn(message, e);
        }
    }

    static {
        loggerTag = "";
        prefsFileName = "";
        providerName = "";
        sharedPrefKey = "";
        prefsFileName = TransformRegistry.decodeText(prefsFileName, '\u00a1', 'd', '\0');
        providerName = TransformRegistry.decodeText(providerName, '\u00fb', '\u00a3', '\0');
        loggerTag = TransformRegistry.decodeText(loggerTag, '\u00ea', '\u0094', '\1');
        sharedPrefKey = TransformRegistry.decodeSecondaryText(sharedPrefKey, ';', '\4');
        logger = LoggerFactory.getLogger(AndroidKeyStorage.class);
    }
}
