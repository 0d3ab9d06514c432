/*
 * Holds one tag and value element of a BLE advertisement, passing the value through
 * ArrayUtils.copy both when stored and when returned.
 */
package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

class AdvertisementObject {

    private final byte value[];
    private final byte tag;

    public AdvertisementObject(byte tag, byte[] value) {
        this.tag = tag;
        this.value = ArrayUtils.copy(value);
    }

    public byte tag() {
        return tag;
    }

    @Override
    public String toString() {
        // Shows both tag and value as hex through HexUtils, for logging.
        return "AdvertisementObject{tag=" + HexUtils.toHex(tag) + ", value=" + HexUtils.toHex(value) + "}";
    }

    public byte[] value() {
        return ArrayUtils.copy(value);
    }

}
