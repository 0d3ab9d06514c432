package com.assaabloy.mobilekeys.api.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The statistics server's base URLs are a setting, read from statistics.properties beside this
 * class ("production" and "test"); without it they are the addresses below.
 */
public class ThunderhoofUrl {

    private static final String PRODUCTION_BASE_URL = "https://statistics.example/mobile-statistics/";
    private static final String TEST_BASE_URL = "https://test.statistics.example/mobile-statistics/";
    private static final Properties SETTING = new Properties();

    static {
        try (InputStream stream = ThunderhoofUrl.class.getResourceAsStream("statistics.properties")) {
            SETTING.load(stream);
        } catch (IOException | NullPointerException e) {
            // No setting: the addresses above.
        }
    }

    /**
     * Debuggable builds report to the test server and all others to production. Both base URLs end
     * in '/', so paths can be appended.
     */
    public static String getBaseUrl(Context context) {
        int flags = context.getApplicationInfo().flags;
        return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? SETTING.getProperty("test", TEST_BASE_URL) : SETTING.getProperty("production", PRODUCTION_BASE_URL);
    }
}
