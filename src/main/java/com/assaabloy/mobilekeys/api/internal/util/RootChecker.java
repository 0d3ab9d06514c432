/*
 * Runs cheap build-property and file-system checks and returns true on the first match, checking
 * the build tags before any path.
 */
package com.assaabloy.mobilekeys.api.internal.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a test-keys build or an su binary on a usual path.
 */
public class RootChecker {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", "/data/local/xbin/su"
    };

    public boolean isDeviceRooted(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // Only existence is tested; any listed path, including the Superuser.apk entry, counts
            // as a sign of root.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
