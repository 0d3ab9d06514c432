/*
 * Checks two parts of Seos command handling. The first builds a GET DATA command from a tagged
 * field and parses its TLV reply. The second parses a privacy-protected ADF selection response,
 * which must pass a MAC check before it is decrypted. The card side is played with the same
 * CryptoFactory privacy crypto that the parser relies on, so both sides share the key, MAC key and
 * IV.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.a.a.keys.StaticPrivacyKey;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.SeosException;
import com.assaabloy.seos.crypto.ChannelCrypto;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.seos.objects.SeosTag;
import com.assaabloy.seos.objects.TlvDataObject;
import com.assaabloy.seos.secure.session.CryptoFactory;
import org.junit.Test;

import static org.junit.Assert.*;

public class SeosCommandsTest {

    @Test
    public void getDataWrapsTagAndParsesObject() {
        SeosCommand<TlvDataObject> get = SeosCommands.getSeosObject(TaggedField.dataObject(new SeosTag(0x53)));
        // The bytes are CLA 00, INS CB, P1-P2 3FFF, Lc 03, the tag list 5C 01 53, and Le 00.
        assertEquals("00CB3FFF035C015300", get.createCommand(null).toHexString());
        assertEquals(new TlvDataObject(new SeosTag(0x53), new byte[]{7}), get.parseResponse(HexUtils.toBytes("530107")));
        // Given a value, the field encodes as 4D, then length 04, then the inner object 53 02
        // AABB.
        assertEquals("4D045302AABB", HexUtils.toHex(TaggedField.dataObject(new SeosTag(0x53), HexUtils.toBytes("AABB")).encode().getBytes()));
        try {
            TaggedField.dataObject(new SeosTag(0xDF47));
            fail("reserved tag accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void privacySelectionIsMacCheckedAndDecrypted() {
        byte[] key = HexUtils.toBytes("000102030405060708090A0B0C0D0E0F");
        byte[] mac = HexUtils.toBytes("F0E0D0C0B0A090807060504030201000");
        byte[] iv = HexUtils.toBytes("11111111111111112222222222222222");
        // card side: encrypt ADF OID and diversifier, MAC over algorithm info and cryptogram
        ChannelCrypto card = CryptoFactory.privacyCrypto(EncryptionAlgorithm.AES_128, key, mac, iv);
        // The plaintext is 16 bytes: tag 06 with the three-byte OID 2A8570, then tag CF with the
        // nine-byte diversifier. The IV is prepended in the clear.
        byte[] cryptogram = ByteUtils.join(iv, card.encrypt(HexUtils.toBytes("0603 2A8570 CF09 010203040506070809")));
        // CD carries two bytes of algorithm info, which are read back below as AES-128 and
        // SHA-256. 85 20 announces 32 bytes: the 16-byte IV plus one 16-byte encrypted block.
        byte[] body = ByteUtils.join(HexUtils.toBytes("CD020907 8520"), cryptogram);
        // 8E 08 heads an eight-byte MAC, which is calculated over the body only.
        byte[] response = ByteUtils.join(body, HexUtils.toBytes("8E08"), card.calculateMac(body));

        SelectionResult result = AdfSelectionParser.parseSelection(new StaticPrivacyKey(KeysetId.KEY_0, key, mac), response);
        assertEquals(EncryptionAlgorithm.AES_128, result.encryptionAlgorithm());
        assertEquals(HashAlgorithm.SHA_256, result.hashAlgorithm());
        assertEquals("2A8570", result.selectedAdf().dataAsHex());
        assertEquals("010203040506070809", HexUtils.toHex(result.diversifier().seosData()));

        // Flipping one bit of the last MAC byte must make the MAC check fail.
        response[response.length - 1] ^= 1;
        assertSelectionFails(response);
        // A bare OID object with no privacy wrapper is refused as well.
        assertSelectionFails(HexUtils.toBytes("06032A8570"));
    }

    /**
     * Passes when parseSelection throws SeosException for the given bytes, and fails the test if
     * they are accepted.
     */
    private static void assertSelectionFails(byte[] response) {
        try {
            AdfSelectionParser.parseSelection(new StaticPrivacyKey(KeysetId.KEY_0, new byte[16], new byte[16]), response);
            fail("selection accepted");
        } catch (SeosException expected) {
        }
    }
}
