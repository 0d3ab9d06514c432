package app.secure;

public class KeyBlockProvider extends CipherStore {
    public static int oneValue = 1, fortySixValue = 46, stateValue, twoValue = 2;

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

    // Always an all-zero 16-byte key.
    @Override
    public byte[] getKey() {
        if ((fortySixValue + oneValue) * fortySixValue % getTwoConst() != stateValue) {
            fortySixValue = 42;
            stateValue = 0;
        }
        return new byte[16];
    }

    @Override
    public void refreshKey() {
    }
}
