/*
 * Builds two sessions from the same authentication data, so one can play host and the other card.
 * It checks key derivation, command wrapping and response verification between them. The card side
 * is driven by hand through cardMac, which feeds a counter block into the card session's MAC ahead
 * of the tags.
 */
package com.assaabloy.seos.secure.session;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.SeosException;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;
import org.junit.Test;

import java.security.MessageDigest;
import java.util.Arrays;

import static org.junit.Assert.*;

public class SecureSessionTest {

    private static final byte[] RND_IFD = HexUtils.toBytes("0102030405060708");
    private static final byte[] RND_ICC = HexUtils.toBytes("1112131415161718");
    private static final byte[] KEY_IFD = HexUtils.toBytes("2122232425262728292A2B2C2D2E2F20");
    private static final byte[] KEY_ICC = HexUtils.toBytes("3132333435363738393A3B3C3D3E3F30");
    /**
     * Host and card randoms and keys; both sessions derive their keys from this one set.
     */
    private static final AuthenticationData AUTH = new AuthenticationData(RND_IFD, RND_ICC, KEY_IFD, KEY_ICC);

    private static SecureSessionImpl session() {
        return (SecureSessionImpl) CryptoFactory.sessionCrypto(false, EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, AUTH);
    }

    /**
     * One round of the expected key chain: a four-byte big-endian round counter, the first eight
     * bytes of each key, two fixed bytes, then the card random before the host random.
     */
    private static byte[] digest(String algorithm, int iteration) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(ByteUtils.join(new byte[]{0, 0, 0, (byte) iteration},
                Arrays.copyOf(KEY_IFD, 8), Arrays.copyOf(KEY_ICC, 8), new byte[]{9, 9}, RND_ICC, RND_IFD));
    }

    /** The card MAC of a message: CMAC over the counter block (ICC ‖ IFD random + count) and the tags. */
    private static byte[] cardMac(SecureSessionImpl card, int count, byte[] header, byte[] tags) {
        byte[] counterBlock = ByteUtils.join(RND_ICC, RND_IFD);
        // Only the last byte takes the count: 08 plus 1 gives 09 for the command, and 08 plus 2
        // gives 0A for the response, with no carry into byte 14.
        counterBlock[15] += count;
        card.getMac().update(counterBlock, 0, counterBlock.length);
        // Commands run their padded header through the MAC first; responses pass null and MAC only
        // the tags.
        if (header != null) {
            card.getMac().updateWithPadding(header);
        }
        return card.calculateMac(tags);
    }

    @Test
    public void keyMaterialIsHashChainOfAuthenticationData() throws Exception {
        assertArrayEquals(digest("SHA-256", 1), SecureSessionImpl.deriveKeyMaterial(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, AUTH));
        // SHA-256 gives 32 bytes from round 1 alone; SHA-1 gives 20 per round, so rounds 1 and 2
        // are joined into 40 bytes.
        assertArrayEquals(ByteUtils.join(digest("SHA-1", 1), digest("SHA-1", 2)),
                SecureSessionImpl.deriveKeyMaterial(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_1, AUTH));
    }

    @Test
    public void hostAndCardSessionsUnwrapEachOther() {
        SecureSessionImpl host = session();
        SecureSessionImpl card = session();
        ApduCommand command = ApduCommand.parseHexString("0CCB3FFF00");
        byte[] plain = HexUtils.toBytes("5C02FF41");

        // The host's first wrap uses count 1, and its MAC covers every tag except the MAC entry
        // itself.
        TagList secured = TagList.parseFromBytes(host.createSecureData(command, plain, (byte) 0).toByteArray());
        assertArrayEquals(plain, card.decrypt(secured.getDataTag(TagList.TagType.CRYPTOGRAM).getData()));
        assertArrayEquals(cardMac(card, 1, command.getHeader(), secured.toByteArrayExcludeMac()),
                secured.getDataTag(TagList.TagType.MAC).getData());

        byte[] answer = HexUtils.toBytes("FF4103800100");
        // The card's reply is a cryptogram entry and a second fixed entry, followed by a MAC entry
        // computed over exactly those bytes at count 2.
        byte[] tags = ByteUtils.join(new TagEntry(TagList.TagType.CRYPTOGRAM, card.encrypt(answer)).toByteArray(),
                HexUtils.toBytes("99029000"));
        byte[] response = ByteUtils.join(tags, HexUtils.toBytes("8E08"), cardMac(card, 2, null, tags));
        TagList reply = TagList.parseFromBytes(response);
        host.verifyResponseMac(reply);
        assertArrayEquals(answer, host.decrypt(reply.getDataTag(TagList.TagType.CRYPTOGRAM).getData()));

        // a replayed response no longer matches the host's counter
        try {
            host.verifyResponseMac(reply);
            fail("replayed MAC accepted");
        } catch (SeosException expected) {
        }
    }
}
