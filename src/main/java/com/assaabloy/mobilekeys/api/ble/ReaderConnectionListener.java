/*
 * BleScanService calls opened just before connecting, failed when setting up the session throws,
 * and closed when the session ends; it skips a null listener.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * Told of each reader session the BLE service opens.
 */
public interface ReaderConnectionListener {

    void onReaderConnectionOpened(Reader reader, OpeningType openingType);

    void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus);

    void onReaderConnectionClosed(Reader reader, OpeningStatus openingStatus);
}
