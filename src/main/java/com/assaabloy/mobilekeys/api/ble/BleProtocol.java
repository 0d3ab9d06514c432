/*
 * Declares a BLE protocol handler driven by GATT callbacks for connection state, service
 * discovery, characteristic writes and changes and descriptor writes, plus close.
 */
package com.assaabloy.mobilekeys.api.ble;

import java.util.UUID;

interface BleProtocol {

    void close();

    void onCharacteristicChanged(GattService gattService, byte[] value, UUID uuid);

    void onCharacteristicWrite(GattService gattService, byte[] value, UUID uuid, int status);

    void onConnectionStateChange(GattService gattService, int status, int newState);

    void onDescriptorWrite(GattService gattService, UUID uuid, int status);

    void onServicesDiscovered(GattService gattService, int status);

    /**
     * AdvertisementVendorData maps a version flag of 1 to V1 and every other value to V0.
     */
    public enum Version {
        V0,
        V1
    }
}
