package com.assaabloy.mobilekeys.api.ble;

/**
 * Defines the method that needs to be invoked for the scan manager to relay scanned records.
 */
interface ScanResultCallback {
    /**
     * Method that is invoked when a reader is scanned.
     *
     * @param record the reception record.
     */
    void onScanResult(ScanRecord record);
}
