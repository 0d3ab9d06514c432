/*
 * Receives the final opening status when a BLE session closes.
 */
package com.assaabloy.mobilekeys.api.ble;

/*package*/ interface BleSessionListener {

	void sessionClosed(Reader reader, OpeningStatus openingStatus, BleSession.State lastInternalState, OpeningType openingType);

}
