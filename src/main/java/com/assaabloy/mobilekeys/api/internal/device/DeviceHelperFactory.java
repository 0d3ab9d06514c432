/*
 * Holds one process-wide DeviceHelper. initialize must run before getDeviceHelper, which otherwise
 * throws IllegalStateException; a later initialize replaces the helper, and passing null resets
 * it.
 */
package com.assaabloy.mobilekeys.api.internal.device;

public final class DeviceHelperFactory {
	private static DeviceHelper deviceHelper;
	
	private DeviceHelperFactory() {}

	public synchronized static DeviceHelper getDeviceHelper() {
	    if (deviceHelper == null) {
	    	throw new IllegalStateException("DeviceHelper is not initialized");
	    }
	    return deviceHelper;
	}

	public synchronized static void initialize(DeviceHelper helper) {
		deviceHelper = helper;
	}

	public synchronized static boolean isInitialized() {
		return deviceHelper != null;
	}
}
