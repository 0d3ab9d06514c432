/*
 * Builds the settings that BleScanService and its sessions read. The constructor resolves the lock
 * service code to a service and characteristic UUID pair at once, so a bad code fails when the
 * configuration is made, not when a reader connects. The scan mode and the connection timeouts are
 * fixed.
 */
package com.assaabloy.mobilekeys.api.ble;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * What the BLE service scans for and how it opens. The GATT service and characteristic of each lock
 * service code are a setting, read from lock-uuids.properties beside this class.
 */
public class ScanConfiguration {

    private static final String LOCK_UUIDS_SETTING = "lock-uuids.properties";

    public enum ScanMode {
        OPTIMIZE_PERFORMANCE, OPTIMIZE_POWER_CONSUMPTION
    }

    private final Map<Integer, UuidPair> lockServiceCodeUuids;
    private final RssiSensitivity rssiSensitivity;
    private final List<BleOpeningTrigger> supportedOpeningMethods;
    private final ReaderConnectionParams readerConnectionParams = new ReaderConnectionParams();

    public ScanConfiguration(int lockServiceCode, RssiSensitivity rssiSensitivity, List<BleOpeningTrigger> supportedOpeningMethods) {
        // singletonMap gives an immutable one-entry map. The opening-method list is kept as
        // passed, not copied.
        this.lockServiceCodeUuids = Collections.singletonMap(lockServiceCode, loadUuidPair(lockServiceCode));
        this.rssiSensitivity = rssiSensitivity;
        this.supportedOpeningMethods = supportedOpeningMethods;
    }

    private static UuidPair loadUuidPair(int lockServiceCode) {
        Properties setting = new Properties();
        // The relative name resolves in this class's package. A missing resource gives a null
        // stream, on which Properties.load throws NullPointerException; that is reported the same
        // way as a read failure.
        try (InputStream stream = ScanConfiguration.class.getResourceAsStream(LOCK_UUIDS_SETTING)) {
            setting.load(stream);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Missing setting " + LOCK_UUIDS_SETTING, e);
        }
        // Keys are the code followed by a suffix: code 17 reads "17.service" and
        // "17.characteristic".
        String service = setting.getProperty(lockServiceCode + ".service");
        String characteristic = setting.getProperty(lockServiceCode + ".characteristic");
        if (service == null || characteristic == null) {
            throw new IllegalArgumentException("No lock UUIDs set for lock service code " + lockServiceCode);
        }
        // Values are trimmed first; UUID.fromString throws IllegalArgumentException on a malformed
        // value.
        return new UuidPair(UUID.fromString(service.trim()), UUID.fromString(characteristic.trim()));
    }

    Map<Integer, UuidPair> lockServiceCodeUuids() {
        return lockServiceCodeUuids;
    }

    RssiSensitivity rssiSensitivity() {
        return rssiSensitivity;
    }

    List<BleOpeningTrigger> supportedOpeningMethods() {
        return supportedOpeningMethods;
    }

    /**
     * Every configuration gets the same mode; no constructor argument changes it.
     */
    ScanMode scanMode() {
        return ScanMode.OPTIMIZE_POWER_CONSUMPTION;
    }

    ReaderConnectionParams getReaderConnectionParams() {
        return readerConnectionParams;
    }

    static class UuidPair {

        private final UUID serviceUuid;
        private final UUID characteristicUuid;

        UuidPair(UUID serviceUuid, UUID characteristicUuid) {
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
        }

        UUID getServiceUuid() {
            return serviceUuid;
        }

        UUID getCharacteristicUuid() {
            return characteristicUuid;
        }
    }
}
