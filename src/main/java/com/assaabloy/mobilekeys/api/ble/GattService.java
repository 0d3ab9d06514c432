/*
 * Narrow interface over the GATT operations a session needs, so protocol code receives a
 * GattService instead of a raw BluetoothGatt. GattServiceImpl forwards each call to the platform
 * object, and close() releases the underlying connection.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

interface GattService {

    void close();
    boolean connect();
    boolean discoverServices();
    BluetoothGatt getBluetoothGatt();
    BluetoothDevice getDevice();
    String getDeviceAddress();
    BluetoothGattService getService(UUID uuid);
    void readRemoteRssi();
    void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable);
    boolean writeCharacteristic(BluetoothGattCharacteristic characteristic);
    boolean writeDescriptor(BluetoothGattDescriptor descriptor);
}
