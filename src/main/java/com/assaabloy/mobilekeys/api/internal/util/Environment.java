package com.assaabloy.mobilekeys.api.internal.util;

/**
 * Backend environments with their service URL and the usernames that identify each; codes fit in 4
 * bits, 0 to 15.
 */
public enum Environment {
    PROD(0, "Prod", "https://transport.vendor.example/TransportService/",
        "2B0601040181E4380101040C0103"),
    DEMO(1, "Demo", "https://demo-transport.vendor.example/TransportService/",
        "2B0601040181E4380101040C0101", "2B0601040181E4380101040C0102"),
    TEST(2, "Test", "https://test-transport.vendor.example/TransportService/",
        "2B0601040181E4380101040C0105", "2B0601040181E4380101040B01"),
    DEV(3, "Dev", "https://dev-transport.vendor.example/TransportService/",
        "2B0601040181E4380101040C0106"),
    STAGING(5, "Staging", "https://staging-transport.vendor.example/TransportService/",
        "2B0601040181E4380101040C0107"),
    NONE(15, "", "",
        "", ""),
    ;

    private static final int LOW_BITS_FILTER = 15;
    private final int code;
    private final String displayName;
    private final String url;
    private final String username1;
    private final String username2;

    /**
     * Single-username environments store null as username2, which hasUsername skips.
     */
    Environment(int code, String displayName, String url, String username1) {
        this(code, displayName, url, username1, null);
    }

    Environment(int code, String displayName, String url, String username1, String username2) {
        this.code = code;
        this.displayName = displayName;
        this.url = url;
        this.username1 = username1;
        this.username2 = username2;
    }

    public static Environment fromEnvironmentCode(int environmentCode) {
        // Codes outside 0 to 15 are rejected first; codes inside the range with no constant, such
        // as 4, throw below.
        if (environmentCode < 0 || environmentCode > 15) {
            throw new IllegalArgumentException("Environment code must be between 0 and 15");
        }

        Environment env = null;
        // Codes are unique, so at most one constant matches.
        for (Environment e : Environment.values()) {
            if (e.code() == environmentCode) {
                env = e;
            }
        }
        if (env == null) {
            throw new IllegalArgumentException("No environment found with code: " + environmentCode);
        }
        return env;
    }

    /**
     * Matching ignores case. NONE is returned when nothing matches, including for a null username;
     * if several matched, the last declared would win.
     */
    public static Environment fromUsername(String previousUsername) {
        Environment env = NONE;
        for (Environment e : Environment.values()) {
            if (e.hasUsername(previousUsername)) {
                env = e;
            }
        }
        return env;
    }

    private boolean hasUsername(String previousUsername) {
        return username1.equalsIgnoreCase(previousUsername)
            || (username2 != null && username2.equalsIgnoreCase(previousUsername));
    }

    public int code() {
        return code;
    }

    public String displayName() {
        return displayName;
    }

    public String url() {
        return url;
    }
}
