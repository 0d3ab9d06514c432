/*
 * Maps backend environments to numeric codes and known usernames, and reads their settings.
 * fromEnvironmentCode and fromUsername scan every constant. url and setting share one static
 * Properties loaded from the resource on first use; a system property of the same name overrides
 * the file value.
 */
package com.assaabloy.mobilekeys.api.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Backend environments with their service URL and the usernames that identify each; codes fit in 4
 * bits, 0 to 15. The URLs are settings (tsm.properties beside this class).
 */
public enum Environment {
    PROD(0, "Prod",
        "2B0601040181E4380101040C0103"),
    DEMO(1, "Demo",
        "2B0601040181E4380101040C0101", "2B0601040181E4380101040C0102"),
    TEST(2, "Test",
        "2B0601040181E4380101040C0105", "2B0601040181E4380101040B01"),
    DEV(3, "Dev",
        "2B0601040181E4380101040C0106"),
    STAGING(5, "Staging",
        "2B0601040181E4380101040C0107"),
    NONE(15, "",
        "", ""),
    ;

    private static final int LOW_BITS_FILTER = 15;
    /**
     * Filled on the first setting call and reused by every constant afterwards.
     */
    private static Properties settings;
    private final int code;
    private final String displayName;
    private final String username1;
    private final String username2;

    Environment(int code, String displayName, String username1) {
        // Constants with one username keep username2 as null, which hasUsername checks before
        // comparing.
        this(code, displayName, username1, null);
    }

    Environment(int code, String displayName, String username1, String username2) {
        this.code = code;
        this.displayName = displayName;
        this.username1 = username1;
        this.username2 = username2;
    }

    public static Environment fromEnvironmentCode(int environmentCode) {
        // The range check comes first; in-range codes with no constant, such as 4 or 10, pass it
        // but throw below.
        if (environmentCode < 0 || environmentCode > 15) {
            throw new IllegalArgumentException("Environment code must be between 0 and 15");
        }

        Environment env = null;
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
     * Comparison ignores case, and a null username matches nothing, so the result is NONE.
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

    /**
     * The key server's URL setting of this environment; "" where there is none.
     */
    public String url() {
        // The key is built from the constant name; DEMO reads "tsm.url.DEMO".
        return setting("tsm.url." + name());
    }

    /**
     * A setting of tsm.properties, or the system property of the same name where one is set.
     */
    public static String setting(String name) {
        if (settings == null) {
            Properties properties = new Properties();
            try (InputStream in = Environment.class.getResourceAsStream("tsm.properties")) {
                properties.load(in);
            } catch (IOException e) {
                // A failure to read the resource surfaces as an unchecked IllegalStateException,
                // and settings stays null.
                throw new IllegalStateException(e);
            }
            settings = properties;
        }
        // Precedence is the system property, then the file value, then "".
        return System.getProperty(name, settings.getProperty(name, ""));
    }
}
