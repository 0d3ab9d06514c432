/*
 * Keeps the last three scans in a ring buffer and recomputes the cached average on every add. Only
 * scans less than 1000 ms old by the system clock count. The sensitivity offset is added to that
 * average, and -127 is returned when no scan counts.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * Stores the most recent RSSI scans and computes a normalized average of those
 * that are still recent enough.
 */
final class RssiScanHolder {
    private static final int MAX_SCANS_STORED = 3;
    private static final int SCAN_MAX_AGE = 1000;
    private static final int DEFAULT_RSSI = -127;
    private final CircularRssiScanBuffer scans = new CircularRssiScanBuffer();
    private long lastScan = 0L;
    /**
     * This cached value does not age. It changes only on the next addScan.
     */
    private int normalizedAveragedRssi = DEFAULT_RSSI;

    /**
     * The age filter compares scanAt with System.currentTimeMillis, so scanAt must be on the same
     * millisecond clock. For example, fresh scans of -70, -80 and -75 with sensitivity 5 give
     * -225/3 + 5 = -70.
     */
    public void addScan(final int rssi, final long scanAt, final RssiSensitivity rssiSensitivity) {
        scans.add(new RssiScan(rssi, scanAt));
        lastScan = scanAt;
        normalizedAveragedRssi = scans.normalizedFilteredRssi(rssiSensitivity);
    }

    public long lastScan() {
        return lastScan;
    }

    public int normalizedAveragedRssi() {
        return normalizedAveragedRssi;
    }

    private static final class RssiScan {
        private final int rssi;
        private final long timestamp;

        RssiScan(final int rssi, final long timestamp) {
            this.rssi = rssi;
            this.timestamp = timestamp;
        }

        public int getRssi() {
            return rssi;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    private static class CircularRssiScanBuffer {
        private RssiScan[] scans = new RssiScan[MAX_SCANS_STORED];
        private int position = 0;

        synchronized void add(final RssiScan scan) {
            scans[position] = scan;
            // Once three scans are stored, each new one overwrites the oldest as the position
            // wraps 0, 1, 2, 0.
            position = (position + 1) % MAX_SCANS_STORED;
        }

        synchronized int normalizedFilteredRssi(final RssiSensitivity rssiSensitivity) {
            int scanCount = 0;
            int cumulativeScanValue = 0;
            long now = System.currentTimeMillis();
            for (RssiScan scan : scans) {
                // A scan counts only while strictly younger than 1000 ms. Empty slots are skipped.
                if (scan != null && scan.getTimestamp() + SCAN_MAX_AGE > now) {
                    cumulativeScanValue += scan.getRssi();
                    scanCount++;
                }
            }
            // Integer division truncates toward zero, so -71 and -70 average to -70. The default
            // of -127 is returned without the sensitivity offset.
            return scanCount > 0 ? cumulativeScanValue / scanCount + rssiSensitivity.value() : DEFAULT_RSSI;
        }
    }
}
