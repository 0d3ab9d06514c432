package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

/**
 * Record that holds an incoming scanned record from a device.
 * <p/>
 * This is a parameter object holder.
 */
class ScanRecord {

    /**
     * All fields are set only in the constructor and have no setters.
     */
    private BluetoothDevice bluetoothDevice;
    private int rssi;
    private byte[] advertisementData;

    /**
     * Timestamp: milliseconds since 1970
     */
    private long timestamp;

    /**
     * Constructs a scanned record object that holds the scanned values.
     * Note, scanRecord will be copied.
     *
     * @param device     the device scanned.
     * @param rssi       the RSSI value of the scan receipt.
     * @param scanRecord total data of the scan (this will be copied).
     * @param timestamp  timestamp of the receipt.
     */
    public ScanRecord(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        this.bluetoothDevice = device;
        this.rssi = rssi;
        // Copying keeps later changes to the caller's array out of this record; a null scanRecord
        // throws NullPointerException here.
        this.advertisementData = Arrays.copyOf(scanRecord, scanRecord.length);
        // The scan managers in this package pass System.currentTimeMillis() taken when the result
        // reaches them.
        this.timestamp = timestamp;
    }

    /**
     * Returns the advertisement data of the record.
     * Note, this is a copy and thus it is safe to manipulate the returned array.
     *
     * @return the complete binary advertisement data from the record.
     */
    public byte[] advertisementData() {
        return Arrays.copyOf(advertisementData, advertisementData.length);
    }

    /**
     * Returns the scanned bluetooth device of this record.
     *
     * @return the bluetooth device.
     */
    public BluetoothDevice bluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Returns the RSSI (signal) value of the scan record.
     *
     * @return the value of the RSSI level of receipt.
     */
    public int rssi() {
        return rssi;
    }

    /**
     * Returns the timestamp of the reception.
     *
     * @return the timestamp.
     */
    public long timestamp() {
        return timestamp;
    }
}
