/*
 * Checks how a response APDU splits into data and a trailing two-byte status word, and how status
 * words are classed. Also checks how command APDUs are parsed from hex and written back out, with
 * and without Le.
 */
package com.assaabloy.apdu;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import org.junit.Test;

import static org.junit.Assert.*;

public class ApduTest {

    private static ApduResponse response(String hex) {
        return new ApduResponse(HexUtils.toBytes(hex));
    }

    @Test
    public void responseSplitsDataAndStatusWord() {
        // The last two bytes, 90 00, are the status word; everything before them is data.
        ApduResponse ok = response("0102 9000");
        assertArrayEquals(new byte[]{1, 2}, ok.data());
        assertSame(StatusWord.NO_ERROR, ok.status());
        assertTrue(ok.isValidStatus());
        assertEquals("01029000", ok.toHexString());
        assertFalse(response("9000").hasData());
    }

    @Test
    public void statusWordRules() {
        ApduResponse more = response("6110");
        assertTrue(more.isMoreDataStatus());
        assertFalse(more.isErrorStatus());
        // SW2 of 61 10 says 0x10 bytes are waiting, so the GET RESPONSE command carries Le 10.
        assertEquals("00C0000010", ApduCommandFactory.getResponseCommand(more.status()).toHexString());

        ApduResponse notFound = response("6A82");
        assertTrue(notFound.isFileNotFoundStatus());
        assertTrue(notFound.isErrorStatus());
        assertSame(StatusWord.SECURITY_STATUS_NOT_SATISFIED, StatusWord.parse(HexUtils.toBytes("6982")));
        // Only 90 00 is NO_ERROR; 90 01 parses to a different status.
        assertNotEquals(StatusWord.NO_ERROR, StatusWord.parse(HexUtils.toBytes("9001")));
        // A single byte cannot hold a status word, so it counts as an error.
        assertTrue(response("90").isErrorStatus());
    }

    @Test
    public void commandParsesAndEncodes() {
        // Read as header 00A40400, Lc 02, data A0B1 and Le 00; the spaces in the hex do not
        // matter.
        ApduCommand select = ApduCommand.parseHexString("00A40400 02 A0B1 00");
        assertArrayEquals(HexUtils.toBytes("A0B1"), select.getData());
        assertEquals(Byte.valueOf((byte) 0), select.getLe());
        assertEquals("00A4040002A0B100", select.toHexString());
        assertEquals("00A4040002A0B1", HexUtils.toHex(select.toBytesIgnoreLe()));
        assertEquals(Byte.valueOf((byte) 0x10), ApduCommand.parseHexString("00C0000010").getLe());
        // With no byte after the data, Le is null rather than zero.
        assertNull(ApduCommand.parseHexString("00A4040002A0B1").getLe());
        // secure messaging sets CLA bits 2-3, chaining bit 4; Le becomes 00
        assertEquals("1CA4040000", select.copyWithoutData(true, true).toHexString());
    }
}
