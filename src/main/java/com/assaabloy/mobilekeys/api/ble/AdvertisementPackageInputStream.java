/*
 * Reads a scan record as a run of elements, each a length byte, then a tag byte, then length minus
 * one value bytes.
 */
package com.assaabloy.mobilekeys.api.ble;

import java.io.ByteArrayInputStream;

class AdvertisementPackageInputStream extends ByteArrayInputStream {

    public AdvertisementPackageInputStream(byte[] buffer) {
        super(buffer);
    }

    /**
     * Returns null at end of data, on a zero length byte, or when fewer value bytes remain than
     * the length promises, which ends the parse loop.
     */
    public AdvertisementObject readObject() {
        AdvertisementObject result = null;
        int len = read();

        if (len > 0) {
            int tag = read();
            byte[] value = new byte[len - 1];
            int bytesRead = read(value, 0, value.length);
            if (bytesRead >= value.length) {
                result = new AdvertisementObject((byte) tag, value);
            }
        }

        return result;
    }

}
