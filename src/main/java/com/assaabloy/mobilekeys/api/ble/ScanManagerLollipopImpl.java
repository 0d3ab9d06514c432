package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scan manager implementation based on the Lollipop (API 21) LE scan API. It uses service UUID scan filters,
 * adjusts incoming RSSI values, and switches the scan mode depending on the configuration and on whether
 * readers are in range.
 */
class ScanManagerLollipopImpl extends ScanManagerJellyBeanImpl implements ReaderProximityListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanManagerLollipopImpl.class);

    /**
     * Maps lower RSSI bounds to the modifier that is added to the raw RSSI value.
     */
    private static final NavigableMap<Integer, Integer> RSSI_MODIFIER_TABLE = new TreeMap<>();

    static {
        // Lookups use lowerEntry, which takes the greatest key strictly below the RSSI: -60 maps
        // to key -61 and becomes -56, while -70 itself falls to the Integer.MIN_VALUE entry and
        // stays unchanged.
        RSSI_MODIFIER_TABLE.put(-43, +10);
        RSSI_MODIFIER_TABLE.put(-46, +9);
        RSSI_MODIFIER_TABLE.put(-49, +8);
        RSSI_MODIFIER_TABLE.put(-52, +7);
        RSSI_MODIFIER_TABLE.put(-55, +6);
        RSSI_MODIFIER_TABLE.put(-58, +5);
        RSSI_MODIFIER_TABLE.put(-61, +4);
        RSSI_MODIFIER_TABLE.put(-64, +3);
        RSSI_MODIFIER_TABLE.put(-67, +2);
        RSSI_MODIFIER_TABLE.put(-70, +1);
        // Catch-all for every RSSI at or below -70, so every RSSI above Integer.MIN_VALUE has a
        // lower entry.
        RSSI_MODIFIER_TABLE.put(Integer.MIN_VALUE, 0);
    }

    /**
     * Own copies of the request arguments, since the parent keeps its copies private;
     * requestStartScan sets both before the parent posts the start.
     */
    private ScanResultCallback callback;
    private ScanConfiguration scanConfiguration;
    // Keep track of in-range readers
    private boolean readersInRange = false;
    // Keep track of scan mode (set on start, used when scanning is started)
    private int scanMode;
    // Callback of the most recently started scan, a new one is created on every start.
    private ScanCallback scanCallbackImpl;

    /**
     * Calculates a modifier value to add to the incoming raw RSSI value.
     *
     * @param rssi the incoming base RSSI value.
     * @return the value to add to the incoming rssi, 0 for no modification.
     */
    static int calculateRssiValueModifier(int rssi) {
        // The Integer.MIN_VALUE entry is the lower bound for all other values
        Map.Entry<Integer, Integer> lowerEntry = RSSI_MODIFIER_TABLE.lowerEntry(rssi);
        // Values above -43 all get +10, for example -40 becomes -30; the adjustment grows by one
        // for every 3 dB of signal above -70.
        return lowerEntry.getValue();
    }

    public ScanManagerLollipopImpl(Context context, Handler bleThreadHandler, BleSessionMonitor sessionMonitor) {
        super(context, bleThreadHandler, sessionMonitor);
    }

    private void restartScanWithMode(int mode) {
        LOGGER.debug("Restarting scan to set scan mode: {}", mode);
        // Only a scan that is actually registered is restarted; otherwise the mode is just stored.
        final boolean scanRunning = scanCallbackImpl != null;
        // Stop must come first: it stops the scan registered with the current scanCallbackImpl,
        // which startScanning replaces with a new instance.
        doStopScan();
        // startScanning reads the scan mode from this field
        scanMode = mode;
        if (scanRunning) {
            startScanning();
        }
    }

    private int scanModeFromConfiguration(boolean readersInRange) {
        // Any configured mode other than the two below keeps BALANCED.
        int scanMode = android.bluetooth.le.ScanSettings.SCAN_MODE_BALANCED;
        switch (scanConfiguration.scanMode()) {
            case OPTIMIZE_PERFORMANCE:
                scanMode = android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY;
                break;
            case OPTIMIZE_POWER_CONSUMPTION:
                // Power-optimised scanning drops to LOW_POWER only while no readers are in range.
                scanMode = readersInRange
                        ? android.bluetooth.le.ScanSettings.SCAN_MODE_BALANCED
                        : android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER;
        }
        return scanMode;
    }

    @Override
    protected boolean doStartScan() {
        this.scanMode = scanModeFromConfiguration(readersInRange);
        // A platform failure comes later through onScanFailed.
        return startScanning();
    }

    @Override
    protected void doStopScan() {
        // Nothing to stop before the first startScanning call has created a callback.
        if (scanCallbackImpl != null) {
            final BluetoothAdapter adapter = getBluetoothAdapter();
            // getBluetoothLeScanner returns null while Bluetooth is off, hence the check below.
            final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallbackImpl);
            } else {
                LOGGER.warn("Getting the BluetoothLeScanner instance failed");
            }
            scanCallbackImpl = null;
        }
    }

    /**
     * Makes RetryScanRunnable ignore the screen both when starting and when deciding to schedule
     * retries.
     */
    @Override
    protected boolean isScreenOn() {
        // Screen state is not checked on this platform
        return true;
    }

    /**
     * No readers in range.
     */
    @Override
    public void noReadersInRange() {
        // scanRequested is set only by requestStartScan, so scanConfiguration is present when it
        // is read below.
        if (isScanRequested() && isBluetoothEnabled()) {
            LOGGER.debug("No readers in range, adjusting scan mode");
            this.readersInRange = false;
            int mode = scanModeFromConfiguration(this.readersInRange);
            if (mode != scanMode) { // avoid restart if already in the correct mode
                restartScanWithMode(mode);
            }
        } else {
            LOGGER.debug("No readers in range, ignoring. Scan requested: {}, BLE enabled: {}", isScanRequested(), isBluetoothEnabled());
        }
    }

    /**
     * Some readers have entered the range of the device.
     */
    @Override
    public void readersInRange() {
        if (isScanRequested() && isBluetoothEnabled()) {
            LOGGER.debug("Readers in range, adjusting scan mode");
            this.readersInRange = true;
            int mode = scanModeFromConfiguration(this.readersInRange);
            // With OPTIMIZE_PERFORMANCE the mode is LOW_LATENCY either way, so proximity changes
            // never restart that scan.
            if (mode != scanMode) {
                restartScanWithMode(mode);
            }
        } else {
            LOGGER.debug("Readers in range, ignoring. Scan requested: {}, BLE enabled: {}", isScanRequested(), isBluetoothEnabled());
        }
    }

    /**
     * Requests starting of scanning with a callback for returning results and a scan configuration.
     * <p/>
     * Overridden to keep track of the callback and of the scan configuration, which defines which scan mode is set.
     *
     * @param callback          the callback to receive scan results.
     * @param scanConfiguration scan configuration.
     * @param delayMs           delay in milliseconds for starting the scan.
     */
    @Override
    public void requestStartScan(ScanResultCallback callback, ScanConfiguration scanConfiguration, long delayMs) {
        this.callback = callback;
        this.scanConfiguration = scanConfiguration;
        super.requestStartScan(callback, scanConfiguration, delayMs);
    }

    /**
     * Package visible method used to check what scan mode is used.
     */
    int scanMode() {
        return scanMode;
    }

    @Override
    public void screenOff() {
        // Screen state does not affect scanning on this platform
    }

    @Override
    public void screenOn() {
        // Screen state does not affect scanning on this platform
    }

    /**
     * Starts scanning using the Lollipop API scanning facilities.
     */
    boolean startScanning() {
        List<ScanFilter> filters = new ArrayList<>();
        for (ScanConfiguration.UuidPair pair : scanConfiguration.lockServiceCodeUuids().values()) {
            // One filter per configured pair; the platform reports a device matching any of them.
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(pair.getServiceUuid().toString())).build());
        }
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();
        // A fresh callback per start, so a later stop always targets the scan started here.
        scanCallbackImpl = new ScanCallbackImpl();
        BluetoothLeScanner leScanner = getBluetoothAdapter().getBluetoothLeScanner();
        // Null once Bluetooth was turned off after the enabled check: reported as a failed start.
        if (leScanner == null) {
            scanCallbackImpl = null;
            return false;
        }
        leScanner.startScan(filters, scanSettings, scanCallbackImpl);
        return true;
    }

    /**
     * Relays scan results, single or batched, with adjusted RSSI values to the configured callback.
     */
    private class ScanCallbackImpl extends ScanCallback {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            LOGGER.debug("Processing {} batched scan results", results.size());
            for (ScanResult result : results) {
                // Batched results get the same RSSI adjustment as single ones.
                callback.onScanResult(new ScanRecord(result.getDevice(),
                        result.getRssi() + calculateRssiValueModifier(result.getRssi()),
                        result.getScanRecord().getBytes(), System.currentTimeMillis()));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LOGGER.error("Failed to start BLE scanning, error code: {}", errorCode);
            // Retry starting the scan shortly
            scanFailed();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            int modifier = calculateRssiValueModifier(result.getRssi());
            // A raw -50 maps to key -52 and is reported as -43.
            callback.onScanResult(new ScanRecord(result.getDevice(), result.getRssi() + modifier,
                    result.getScanRecord().getBytes(), System.currentTimeMillis()));
        }
    }
}
