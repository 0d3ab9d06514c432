/*
 * Supplies a random key of BLOCK_SIZE bytes, made once per instance, to the CipherStore it
 * extends; refreshKey does nothing, so the key never changes.
 */
package app.secure;

public class KeyBlockProvider extends CipherStore {
    public static int oneValue = 1, fortySixValue = 46, stateValue, twoValue = 2;

    /**
     * Generated when the instance is created; each getKey call returns a clone of these bytes, so
     * wiping a returned copy leaves this array intact.
     */
    private final byte[] key = CryptoUtils.randomBytes(BLOCK_SIZE);

    public KeyBlockProvider() {
        if ((fortySixValue + oneValue) * fortySixValue % twoValue != stateValue) {
            fortySixValue = 81;
            stateValue = getSeventeen();
        }
    }

    public static int getTwoConst() {
        return 2;
    }

    public static int getSeventeen() {
        return 17;
    }

    // A copy of this provider's random key, which the cipher wipes after use.
    @Override
    public byte[] getKey() {
        if ((fortySixValue + oneValue) * fortySixValue % getTwoConst() != stateValue) {
            fortySixValue = 42;
            stateValue = 0;
        }
        return key.clone();
    }

    @Override
    public void refreshKey() {
    }
}
