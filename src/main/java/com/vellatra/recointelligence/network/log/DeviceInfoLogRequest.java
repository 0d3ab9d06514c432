/*
 * Logs device details and ignores the payload. deviceInfo joins the SDK level (suffixed with a),
 * the model and the Bluetooth state with colons. rinative then encodes that string with the type
 * and the time in seconds.
 */
package com.vellatra.recointelligence.network.log;

import android.os.Build;

import com.vellatra.recointelligence.jni.RINative;
import com.vellatra.recointelligence.util.Logger2;
import com.vellatra.recointelligence.util.SdkUtils;

public class DeviceInfoLogRequest extends BaseLogRequest {

	private final String TAG = this.getClass().getSimpleName();

	public DeviceInfoLogRequest(int logType) {
		super(logType);
	}

	public DeviceInfoLogRequest(int logType, RINative rinative) {
		super(logType, rinative);
	}
	
	/**
	 * For SDK 28, model X1 and Bluetooth enabled, the result is 28a:X1:on.
	 */
	private String deviceInfo() {
		String osVersion = Build.VERSION.SDK_INT + "a";
		String model = Build.MODEL;
		String bluetoothState = "off";
		if (SdkUtils.isBluetoothOn()) {
			bluetoothState = "on";
		}

		return osVersion + ":" + model + ":" + bluetoothState;
	}

	@Override
	public String generateLogString(Object payload) {
		long currentTime = currentTimeSeconds();
		String logString = deviceInfo();

		Logger2.di(TAG,"generateLogString, logString: " + logString);
		return rinative.generateLogString(logType, currentTime, logString);
	}
}
