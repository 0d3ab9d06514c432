package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scan manager implementation based on the pre-Lollipop LE scan API.
 * <p/>
 * This class handles start retries as well as screen on/off events, and keeps the start/stop scan
 * primitives in overridable methods so that sub-classes can replace the platform specific code while
 * reusing the logic on when to start and stop.
 */
class ScanManagerJellyBeanImpl implements ScanManager {

    /**
     * Delay used both for the retry in RetryScanRunnable and for retries after a platform scan
     * failure in subclasses.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanManagerJellyBeanImpl.class);
    /**
     * Delay before re-trying a failed scan start.
     */
    static final long SCAN_FAILURE_RETRY_INTERVAL = 1000L; // 1 sec.

    private final Context context;
    private final Handler bleThreadHandler;
    private final BleSessionMonitor sessionMonitor;
    /**
     * Both are set only by requestStartScan, and a scan starts only once scanRequested is true, so
     * onLeScan always finds them set.
     */
    private ScanResultCallback callback;
    private ScanConfiguration scanConfiguration;
    /**
     * Callback that forwards scan results matching a configured lock service UUID to the
     * callback given to the scan manager.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ScanManagerJellyBeanImpl.this.onLeScan(device, rssi, scanRecord);
        }
    };
    /**
     * A single runnable instance lets stopScan cancel every pending start with one removeCallbacks
     * call.
     */
    private final RetryScanRunnable retryScanning = new RetryScanRunnable();
    /**
     * Set from doStartScan's result and cleared first in stopScan; RetryScanRunnable does not
     * start while it is true.
     */
    private boolean isScanning = false;
    // Whether scanning has been requested by the user of this manager.
    private boolean scanRequested = false;

    public ScanManagerJellyBeanImpl(Context context, Handler bleThreadHandler, BleSessionMonitor sessionMonitor) {
        this.context = context;
        this.bleThreadHandler = bleThreadHandler;
        this.sessionMonitor = sessionMonitor;
    }

    /**
     * Delivers one result per configured pair whose service UUID matches, so a UUID listed in two
     * pairs yields two results for the same advertisement.
     */
    private void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        AdvertisementPackage ap = AdvertisementPackage.parse(scanRecord);
        for (ScanConfiguration.UuidPair pair : scanConfiguration.lockServiceCodeUuids().values()) {
            if (pair.getServiceUuid().equals(ap.serviceUuid())) {
                // Submit to results pipeline
                callback.onScanResult(new ScanRecord(device, rssi, scanRecord, System.currentTimeMillis()));
            }
        }
    }

    private void stopScan() {
        // Pending starts are cancelled too, so a start posted by requestStartScan or a retry
        // cannot restart scanning after this stop.
        isScanning = false;
        bleThreadHandler.removeCallbacks(retryScanning);
        // A failing platform stop is only logged; the state above is already reset either way.
        try {
            doStopScan();
        } catch (Exception e) {
            LOGGER.error("Failed to stop BLE scan", e);
        }
    }

    /**
     * Primitive to start a scan. Sub-classes may override this.
     *
     * @return returns true if scanning was started successfully, false otherwise.
     */
    protected boolean doStartScan() {
        return getBluetoothAdapter().startLeScan(leScanCallback);
    }

    /**
     * Primitive to stop a scan. Sub-classes may override this.
     */
    protected void doStopScan() {
        if (leScanCallback != null) {
            final BluetoothAdapter adapter = getBluetoothAdapter();
            // getAdapter returns null on devices without Bluetooth hardware.
            if (adapter != null) {
                adapter.stopLeScan(leScanCallback);
            } else {
                LOGGER.debug("Getting the BluetoothAdapter instance failed");
            }
        }
    }

    protected BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    protected boolean isBluetoothEnabled() {
        BluetoothManager btmgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter() can return null if Bluetooth hardware is not present on the devices
        return btmgr.getAdapter() != null && btmgr.getAdapter().isEnabled();
    }

    boolean isScanRequested() {
        return scanRequested;
    }

    @Override
    public boolean isScanning() {
        return this.isScanning;
    }

    protected boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = powerManager.isScreenOn();
        if (!screenOn) {
            LOGGER.warn("Screen is off, do not start scan");
        }
        return screenOn;
    }

    @Override
    public void requestStartScan(ScanResultCallback callback, ScanConfiguration scanConfiguration, long delayMs) {
        this.callback = callback;
        this.scanConfiguration = scanConfiguration;
        // Set before posting so the runnable, which runs later on the BLE thread, sees the
        // request.
        this.scanRequested = true;
        startScanOnBleThread(delayMs);
    }

    @Override
    public void requestStopScan() {
        this.scanRequested = false;
        stopScan();
    }

    @Override
    public void screenOff() {
        // This doesn't affect scanRequested, so scanning resumes when the screen is turned on again.
        stopScan();
    }

    @Override
    public void screenOn() {
        // Only resumes a scan the caller still wants; requestStopScan clears the flag.
        if (scanRequested) {
            startScanOnBleThread(0L);
        }
    }

    /**
     * Starts scanning after the specified delay on BLE thread.
     *
     * @param delayMs number of milliseconds to delay scanning.
     */
    void startScanOnBleThread(long delayMs) {
        // postDelayed does not replace earlier posts of retryScanning, so several may be queued;
        // later runs find isScanning true and do nothing.
        bleThreadHandler.postDelayed(retryScanning, delayMs);
    }

    /**
     * The platform reported that the scan it was asked to start failed: it is no longer scanning, so
     * the retry may start it again.
     */
    void scanFailed() {
        isScanning = false;
        startScanOnBleThread(SCAN_FAILURE_RETRY_INTERVAL);
    }

    private class RetryScanRunnable implements Runnable {
        /**
         * Decides whether a scan should be started given the current state.
         */
        private boolean shouldStartScan(boolean bluetoothEnabled, boolean screenOn, boolean hasSession) {
            // Never start a scan when there are active BLE connections
            return !isScanning
                    && bluetoothEnabled
                    && scanRequested
                    && !hasSession
                    && screenOn;
        }

        @Override
        public void run() {
            // Will not start a new scan if already scanning, or if there's no bluetooth, the screen is off
            // or a BLE session is active.
            boolean bluetoothEnabled = isBluetoothEnabled();
            boolean screenOn = isScreenOn();
            boolean hasSession = sessionMonitor.hasActiveBleSession();
            if (shouldStartScan(bluetoothEnabled, screenOn, hasSession)) {
                LOGGER.debug("BLE scan start");
                isScanning = doStartScan();
            }
            if (!isScanning) {
                LOGGER.debug("Start scanning failed, scan requested: {} bluetooth enabled: {}, screen on: {}, has active session: {}",
                        scanRequested, bluetoothEnabled, screenOn, hasSession);
                // hasSession is not part of this check, so while a BLE session is active the start
                // is re-tried every second until the session ends.
                if (bluetoothEnabled && screenOn && scanRequested) {
                    // Retry shortly
                    LOGGER.warn("Starting BLE scan failed, scheduling re-try!");
                    startScanOnBleThread(SCAN_FAILURE_RETRY_INTERVAL);
                } else {
                    // No retry is scheduled when bluetooth is off, the screen is off or no scan is requested.
                    LOGGER.warn("Starting BLE scan failed, this will self heal over time!");
                }
            }
        }
    }
}
