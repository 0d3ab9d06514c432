/*
 * Reports whether a BLE session is currently active.
 */
package com.assaabloy.mobilekeys.api.ble;

/*package*/ interface BleSessionMonitor {

	boolean hasActiveBleSession();

}
