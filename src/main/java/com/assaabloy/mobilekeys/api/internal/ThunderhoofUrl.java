package com.assaabloy.mobilekeys.api.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ThunderhoofUrl {

    private static final String PRODUCTION_BASE_URL = "https://statistics.example/mobile-statistics/";
    private static final String TEST_BASE_URL = "https://test.statistics.example/mobile-statistics/";

    /**
     * Debuggable builds report to the test server and all others to production. Both base URLs end
     * in '/', so paths can be appended.
     */
    public static String getBaseUrl(Context context) {
        int flags = context.getApplicationInfo().flags;
        return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? TEST_BASE_URL : PRODUCTION_BASE_URL;
    }
}
