/*
 * Splits a raw response into the trailing two-byte status word and the data before it, and answers
 * status queries against the StatusWord constants. toBytes joins data and status again, and
 * equals, hashCode and toString all compare or print that re-encoded form.
 */
package com.assaabloy.apdu;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.util.bytes.TlvWriter;

/**
 * Simple parser for APDU responses.
 */
public final class ApduResponse {

    private byte[] data;
    private StatusWord status;

    /**
     * Full constructor, all input is copied.
     */
    public ApduResponse(byte[] response) {
        // A null response or one shorter than two bytes leaves status null; then toBytes, and
        // every method built on it, throws NullPointerException at status.toBytes().
        if (response != null) {
            if (response.length >= 2) {
                byte[] sw = new byte[2];
                System.arraycopy(response, response.length - 2, sw, 0, 2);
                status = StatusWord.parse(sw);
            }
            // Exactly two bytes give a status with data left null, so hasData is false; for AA BB
            // 90 00 the data is AA BB and the status is parsed from 90 00.
            if (response.length > 2) {
                data = new byte[response.length - 2];
                System.arraycopy(response, 0, data, 0, data.length);
            }
        }
    }

    public byte[] data() {
        return ArrayUtils.copy(data);
    }

    /**
     * @return null, if no data present
     */
    public String dataToHexString() {
        return hasData() ? HexUtils.toHex(data) : null;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || !(o == null || !(o instanceof ApduResponse)) && toHexString().equals(((ApduResponse) o).toHexString());
    }

    public boolean hasData() {
        return data != null;
    }

    @Override
    public int hashCode() {
        return toHexString().hashCode();
    }
    
    public boolean isErrorStatus() {
        // A status that is neither NO_ERROR nor BYTES_REMAINING, a null status included, counts as
        // an error.
        return !isValidStatus() && !isMoreDataStatus();
    }

    public boolean isFileNotFoundStatus() {
        return StatusWord.FILE_NOT_FOUND.equals(this.status);
    }

    public boolean isMoreDataStatus() {
        return StatusWord.BYTES_REMAINING.equals(this.status);
    }
    
    public boolean isValidStatus() {
        return StatusWord.NO_ERROR.equals(this.status);
    }

    public StatusWord status() {
        return this.status;
    }

    public byte[] toBytes() {
        TlvWriter tlvWriter = new TlvWriter();
        // Data comes first so the status stays in the last two bytes, matching where the
        // constructor reads it.
        if (hasData()) {
            tlvWriter.write(data);
        }
        tlvWriter.write(status.toBytes());
        return tlvWriter.toByteArray();
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public String toString() {
        return toHexString();
    }

   
}
