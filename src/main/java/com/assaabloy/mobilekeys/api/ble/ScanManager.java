package com.assaabloy.mobilekeys.api.ble;

/**
 * Scan manager provides a small number of methods that regulate when the manager is scanning and when it isn't.
 */
interface ScanManager {
    /**
     * Indicates if the scan manager is currently scanning.
     *
     * @return true if scanning, false if not.
     */
    boolean isScanning();

    /**
     * Requests starting of scanning with a callback for returning results and a scan configuration.
     *
     * @param callback            the callback to receive scan results.
     * @param scanConfiguration   scan configuration.
     * @param delayMs             delay in milliseconds for starting the scan.
     */
    void requestStartScan(ScanResultCallback callback, ScanConfiguration scanConfiguration, long delayMs);

    /**
     * Requests stopping of scanning.
     */
    void requestStopScan();

    /**
     * Notifies the scan manager that the screen of the device is off.
     */
    void screenOff();

    /**
     * Notifies the scan manager that the screen of the device has been turned back on, so that scanning
     * can be restarted if it was previously requested via {@link #requestStartScan(ScanResultCallback, ScanConfiguration, long)}
     */
    void screenOn();
}
