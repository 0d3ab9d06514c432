/*
 * Static checks for Bluetooth LE availability. supportsBle is true only when the OS is Jelly Bean
 * MR2 or later and the package manager reports the Bluetooth LE system feature. Both checks are
 * evaluated and logged at debug level, even when the first one fails.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BleVersionHelper {

	private BleVersionHelper() {}

	private static final Logger LOGGER = LoggerFactory.getLogger(BleVersionHelper.class);

	public static boolean hardwareSupportsBle(final Context context) {
		PackageManager pm = context.getPackageManager();
		// Reports declared hardware capability only; it says nothing about whether Bluetooth is
		// currently switched on.
		return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public static boolean osSupportsBle() {
		LOGGER.debug("Build.VERSION.SDK_INT = {}",Build.VERSION.SDK_INT);
		// Compares the running API level against the Jelly Bean MR2 version code.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean supportsBle(final Context context) {
		boolean osSupport = osSupportsBle();
		boolean hardwareSupport = hardwareSupportsBle(context);
		LOGGER.debug("OS support, {}, hardware support: {}", osSupport, hardwareSupport);
		return osSupport && hardwareSupport;
	}
}
