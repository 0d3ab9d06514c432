/*
 * Thin GattService adapter that forwards every call to one BluetoothGatt. BleSession builds a new
 * wrapper for each posted callback, and the heartbeat monitor builds one only when it holds a
 * gatt. None of the forwarded calls is checked or retried here, so platform return values and
 * exceptions reach the caller unchanged.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Implementation delegating directly to BluetoothGatt.
 */
class GattServiceImpl implements GattService {

    private final BluetoothGatt gatt;

    public GattServiceImpl(BluetoothGatt gatt) {
        // Fails fast at construction, so every method below can dereference gatt without a check.
        if (gatt == null) {
            throw new IllegalArgumentException("Gatt must not be null");
        }

        this.gatt = gatt;
    }

    @Override
    public void close() {
        // Releases the platform GATT client; BleSession calls this through close() and from late
        // callbacks.
        gatt.close();
    }

    @Override
    public boolean connect() {
        return gatt.connect();
    }

    @Override
    public boolean discoverServices() {
        return gatt.discoverServices();
    }

    @Override
    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    @Override
    public BluetoothDevice getDevice() {
        return gatt.getDevice();
    }

    @Override
    public String getDeviceAddress() {
        // Hardware address of the remote device that this gatt is connected to.
        return gatt.getDevice().getAddress();
    }

    @Override
    public BluetoothGattService getService(UUID uuid) {
        return gatt.getService(uuid);
    }

    @Override
    public void readRemoteRssi() {
        gatt.readRemoteRssi();
    }

    @Override
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // The platform's boolean result is discarded here, unlike the write methods.
        gatt.setCharacteristicNotification(characteristic, enable);
    }

    @Override
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Returns the platform's answer on whether the write was started; the result arrives later
        // through onCharacteristicWrite.
        return gatt.writeCharacteristic(characteristic);
    }

    @Override
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return gatt.writeDescriptor(descriptor);
    }
}
