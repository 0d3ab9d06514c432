/*
 * Stateless checks: whether an app key has the expected shape, whether a service class runs in
 * this app's process, BLE support, Bluetooth state and location permission.
 */
package com.vellatra.recointelligence.util;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class SdkUtils {

    /**
     * Only the length is checked: any 32-character string passes, while null and other lengths
     * fail.
     */
    public static boolean isAppkeyValid(String appkey) {
        boolean valid = false;

        if (appkey == null) {
            valid = false;
        } else {
            if (appkey.length() == 32) {
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Both the class name and a process named exactly like the package must match, so the same
     * service class running in a separate process such as pkg:remote does not count. A null
     * context gives false.
     */
    public static boolean isBackgroundServiceRunning(Context context, Class<?> cls) {
        if (context != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (cls.getName().equals(info.service.getClassName()) && info.process.equals(context.getPackageName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isBleSupported(Context context) {
        boolean supported = false;

        if (context != null) {
            // Requires both the LE system feature and API level 18 or higher.
            supported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                    && Build.VERSION.SDK_INT >= 18;
        }

        return supported;
    }

    /**
     * A device without a Bluetooth adapter reports off.
     */
    public static boolean isBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            return false;
        } else {
            return adapter.isEnabled();
        }
    }

    /**
     * Either coarse or fine location is enough; fine is checked only when coarse is not granted.
     */
    public static boolean isPermissionGranted(Context context) {
        boolean permitted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!permitted) {
            permitted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        return permitted;
    }
}
