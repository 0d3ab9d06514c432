package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This component is responsible for monitoring the scan results received. It keeps track of
 * previously scanned devices, removes readers that haven't been scanned for a while, notifies
 * proximity listeners, and passes scanned readers to the configured opening triggers.
 */
class ScanResultMonitor extends HandlerThread {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanResultMonitor.class);
    // Periodically check that reader are still in range
    static final int SCAN_CLEANUP_INTERVAL = 10000;
    // Timeout used when cleaning up stray scan records
    private static final long READER_SCAN_TIMEOUT = 10000L;
    private final ReaderCleanupRunnable readerCleanupRunnable = new ReaderCleanupRunnable();
    private final Handler cleanupHandler;
    // Listeners for readers entering or leaving the range.
    private final List<ReaderProximityListener> proximityListeners = new ArrayList<>();
    // Map of currently known readers, by the device address hash
    private Map<Integer, Reader> readers = new ConcurrentHashMap<>();

    // Cache of bluetooth devices based on the address hash code for connection use
    private Map<Integer, BluetoothDevice> deviceCache = new ConcurrentHashMap<>();

    // Configuration of the current scan
    private ScanConfiguration scanConfiguration;

    // The opening modes to be played with.
    private List<BleOpeningTrigger> modes;

    ScanResultMonitor() {
        super("BLE ScanResultMonitor cleanup");
        // getLooper only returns a looper for a started thread, so start must precede creating the
        // handler below.
        this.start(); // start this here, since it contains the cleanup handler, it should always be running
        cleanupHandler = new Handler(this.getLooper());
        modes = new CopyOnWriteArrayList<>(); // very rarely modified, so go for a listener thread safe implementation
    }

    private void callNoReadersInRange() {
        for (ReaderProximityListener listener : proximityListeners) {
            listener.noReadersInRange();
        }
        // Triggers hear about readers leaving, but callReadersInRange does not notify them of
        // readers entering.
        for (BleOpeningTrigger trigger : modes) {
            trigger.noReadersInRange();
        }
    }

    private void callReadersInRange() {
        for (ReaderProximityListener listener : proximityListeners) {
            listener.readersInRange();
        }
    }

    private List<Reader> rssiSortedReaders() {
        ArrayList<Reader> list = new ArrayList<>(readers.values());
        // Descending RSSI order, for example -50 before -70; the copy keeps later map changes out
        // of the returned list.
        Collections.sort(list, new ReaderRssiComparator());
        return Collections.unmodifiableList(list);
    }

    /**
     * Registers a proximity listener for the scan result monitor.
     *
     * @param listener the listener to register.
     */
    void addReaderProximityListener(ReaderProximityListener listener) {
        proximityListeners.add(listener);
    }

    /**
     * Handles a scanned device, by building a reader representation and updating the scan manager.
     *
     * @param scanRecord the complete scan record received.
     * @return the configured opening result.
     */
    OpeningResult deviceScanned(ScanRecord scanRecord) {
        OpeningResult result;
        if (scanConfiguration == null) {
            LOGGER.warn("No scan configuration specified! Returning NO_OPENING_RESULT");
            result = OpeningResult.noOpening();
        } else {
            // Readers and devices are keyed by the hash of the address string; getScannedDevice
            // and removeExpiredReaders recompute the same key.
            int hash = scanRecord.bluetoothDevice().getAddress().hashCode();
            deviceCache.put(hash, scanRecord.bluetoothDevice());
            result = readerScanned(scanRecord.bluetoothDevice().getAddress(), hash,
                    scanRecord.advertisementData(), scanRecord.rssi(), scanRecord.timestamp());
        }
        return result;
    }

    /**
     * Returns a bluetooth device for the given reader, or null if no such found.
     *
     * @param reader to get reader for.
     * @return reader bluetooth device, or null if not found.
     */
    BluetoothDevice getScannedDevice(Reader reader) {
        return deviceCache.get(reader.address().hashCode());
    }

    /**
     * Indicates if the monitor is currently aware of readers to base logic on.
     *
     * @return true if there is at least one known reader, false otherwise.
     */
    boolean hasKnownReaders() {
        return !readers.isEmpty();
    }

    /**
     * Returns a list of known readers. The returned list is sorted in highest RSSI first order.
     *
     * @return a copy of the list of currently know readers.
     */
    List<Reader> listKnownReaders() {
        return rssiSortedReaders();
    }

    /**
     * Handles a scanned reader by building a reader representation and updating the scan manager.
     *
     * @param address         the bluetooth address.
     * @param hash            the pre-calculated hash of the ble address.
     * @param scanRecord      the raw from the advertisement package.
     * @param rssi            the RSSI value of the scan.
     * @param timestampMillis timestamp of the scan.
     * @return the configured opening result.
     */
    OpeningResult readerScanned(String address, int hash, byte[] scanRecord, int rssi, long timestampMillis) {
        Reader reader = readers.get(hash);
        if (reader == null) {
            // The first reader after an empty map restarts the cleanup loop, which stops itself
            // once the map is empty again, and tells listeners readers are in range.
            if (readers.isEmpty()) {
                LOGGER.debug("Readers detected in vicinity");
                scheduleCleanupTask();
                callReadersInRange();
            }
            AdvertisementPackage ap = AdvertisementPackage.parse(scanRecord);
            // The advertisement is parsed only on the first sighting; later scans of the same
            // address only update the RSSI.
            reader = new Reader(address, ap.vendorData());
            readers.put(hash, reader);
        }
        // Requires scanningStarted to have set scanConfiguration; deviceScanned checks this before
        // calling.
        reader.updateRssi(rssi, timestampMillis, scanConfiguration.rssiSensitivity());
        // Create snapshot before popping it down in case anyone needs to keep the object
        Reader readerSnapshot = reader.createSnapshot();
        // We'll return the first opening action that can be taken
        OpeningResult result;
        // Triggers run in configuration order and the first result with an action other than NONE
        // wins; later triggers do not see this scan.
        for (BleOpeningTrigger trigger : modes) {
            result = trigger.scanReceived(readerSnapshot);
            if (result.action() != OpeningResult.OpeningAction.NONE) {
                return result;
            }
        }
        // Nope...
        return OpeningResult.noOpening();
    }

    /**
     * Channels session finished events off to opening strategies.
     *
     * @param address     destination address/device identifier.
     * @param status      the opening status.
     * @param openingType the opening type used.
     */
    void readerSessionFinished(String address, OpeningStatus status, OpeningType openingType) {
        for (BleOpeningTrigger trigger : modes) {
            trigger.sessionFinished(address, status, openingType);
        }
    }

    /**
     * Removes readers whose last scan is older than the reader scan timeout relative to the given time.
     *
     * @param currentTimeMillis the current system time in milliseconds since 1970.
     */
    void removeExpiredReaders(long currentTimeMillis) {
        LOGGER.debug("Checking for expired readers");
        List<String> keysToRemove = new ArrayList<>();
        // Iterating, and avoid modification exceptions
        for (Reader reader : readers.values()) {
            // Strictly older than the timeout: a reader last scanned at 0 is removed at 10001 ms,
            // not at 10000.
            if (currentTimeMillis > reader.lastScan() + READER_SCAN_TIMEOUT) {
                keysToRemove.add(reader.address());
            }
        }
        for (String key : keysToRemove) {
            LOGGER.debug("Removing expired reader: {}", key);
            readers.remove(key.hashCode());
            deviceCache.remove(key.hashCode());
        }
        // Notify listeners when the last readers have been removed.
        if (readers.isEmpty() && !keysToRemove.isEmpty()) {
            LOGGER.debug("No readers detected in the vicinity");
            callNoReadersInRange();
        }
    }

    /**
     * Initialize the scan mechanics.
     *
     * @param scanConfiguration the current scan configuration.
     */
    void scanningStarted(ScanConfiguration scanConfiguration) {
        this.scanConfiguration = scanConfiguration;
        // Shutdown old opening modes
        for (BleOpeningTrigger mode : modes) {
            // Old triggers are shut down before being dropped so none keeps running after being
            // replaced.
            mode.shutdown();
        }
        modes.clear();
        // Add the ones signed up for.
        modes.addAll(scanConfiguration.supportedOpeningMethods());
    }

    void scanningStopped() {
        for (BleOpeningTrigger mode : modes) {
            mode.shutdown();
        }
        modes.clear();
    }

    /**
     * Schedules the cleanup of lost/expired readers.
     */
    void scheduleCleanupTask() {
        // In this class it is called only when the first reader appears; ReaderCleanupRunnable
        // then re-posts itself, so one loop runs at a time.
        cleanupHandler.postDelayed(readerCleanupRunnable, SCAN_CLEANUP_INTERVAL);
    }

    /**
     * Shuts down all opening triggers and quits the cleanup thread.
     */
    void shutdown() {
        scanningStopped();
        // quit ends the looper, dropping any pending cleanup run; a thread cannot be started again
        // afterwards.
        quit();
    }

    /**
     * Shuts down any twist-and-go opening triggers.
     */
    void stopGyro() {
        for (BleOpeningTrigger mode : modes) {
            // Twist-and-go triggers are shut down but stay in modes until scanningStopped or
            // scanningStarted clears them.
            if (mode instanceof TwistAndGoOpeningTrigger) {
                LOGGER.debug("Shut down T&G opening trigger");
                ((TwistAndGoOpeningTrigger) mode).shutdown();
            }
        }
    }

    /**
     * Runnable for cleanup of readers.
     */
    private class ReaderCleanupRunnable implements Runnable {
        @Override
        public void run() {
            removeExpiredReaders(System.currentTimeMillis());
            // Only keep the cleanup loop going while there are known readers.
            if (hasKnownReaders()) {
                cleanupHandler.postDelayed(this, SCAN_CLEANUP_INTERVAL);
            }
        }
    }

    /**
     * Sorts readers by RSSI value, highest RSSI first.
     */
    private static class ReaderRssiComparator implements Comparator<Reader> {
        @Override
        public int compare(Reader r1, Reader r2) {
            // Arguments are swapped to sort highest RSSI first.
            return Integer.valueOf(r2.rssi()).compareTo(r1.rssi());
        }
    }
}
