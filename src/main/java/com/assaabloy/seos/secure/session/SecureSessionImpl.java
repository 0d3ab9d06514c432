/*
 * Runs secure messaging after authentication: create hashes the authentication data into an
 * encryption key and a MAC key, and joins the two random values into an initial counter block.
 * computeMac and verifyResponseMac each increment the counter and feed it into the CMAC before the
 * message. Commands and responses must therefore be MACed in the same sequence as on the peer.
 * Encryption uses CBC with ISO 7816-4 padding and a one-block all-zero IV.
 */
package com.assaabloy.seos.secure.session;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import org.bouncycastle.crypto.Digest;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;
import com.assaabloy.util.bytes.TlvWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class SecureSessionImpl extends SecureMessageCipher implements SecureSession {

    private static final Logger log = LoggerFactory.getLogger(SecureSessionImpl.class);
    private static final byte[] ZERO_BYTES = HexUtils.toBytes("000000");

    private final boolean globalKeyReference;
    private byte[] counterBlock;

    private SecureSessionImpl(boolean useGlobalKeyPerId, EncryptionAlgorithm ea, byte[] macKey, byte[] encKey, byte[] counterBlock) {
        // This constructor takes macKey before encKey, while the superclass takes encKey first.
        super(ea, encKey, macKey, true, new byte[ea.blockSize()]);
        this.globalKeyReference = useGlobalKeyPerId;
        this.counterBlock = ArrayUtils.copy(counterBlock);
    }

    static long bytesToLong(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getLong();
    }

    static SecureSessionImpl create(boolean globalKeyReference, EncryptionAlgorithm ea, HashAlgorithm ha, AuthenticationData authData) {
        // Bytes 0 to 15 become the encryption key and bytes 16 to 31 the MAC key, however many
        // bytes deriveKeyMaterial produced beyond that.
        byte[] dk = deriveKeyMaterial(ea, ha, authData);
        byte[] encKey = Arrays.copyOfRange(dk, 0, 16);
        byte[] macKey = Arrays.copyOfRange(dk, 16, 32);
        byte[] counterBlock = combineHalves(authData.getRandomIfd(), authData.getRandomIcc(), ea.blockSize());
        SecureSessionImpl secureSession = new SecureSessionImpl(globalKeyReference, ea, macKey, encKey, counterBlock);
        return secureSession;
    }

    static byte[] longToBytes(long l) {
        return ByteBuffer.allocate(8).putLong(l).array();
    }

    /**
     * Key derivation, i.e., encryption key and MAC key used to build a secure
     * channel.
     *
     * @return encryption key and MAC key derived from this proof of posession,
     * @throws SeosException if Keys cannot be generated
     */
    static byte[] deriveKeyMaterial(EncryptionAlgorithm ea, HashAlgorithm ha, AuthenticationData authData) {
        TlvWriter keyMaterial = new TlvWriter();
        int iteration = 1;
        // Hashes with an increasing iteration byte until at least twice keySize bytes exist. If
        // keySize is 16, one SHA-256 digest of 32 bytes suffices, while SHA-1 needs two 20-byte
        // rounds and gives 40 bytes.
        while (keyMaterial.size() < ea.keySize() * 2) {
            byte[] input = new TlvWriter().
                    write(ZERO_BYTES).
                    write((byte) iteration).
                    write(Arrays.copyOf(authData.getKeyIfd(), ea.keySize() / 2)).
                    write(Arrays.copyOf(authData.getKeyIcc(), ea.keySize() / 2)).
                    write(ea.algorithmId()).
                    write(ea.algorithmId()).
                    write(authData.getRandomIcc()).
                    write(authData.getRandomIfd()).
                    toByteArray();
            Digest digest = createDigest(ha);
            digest.update(input, 0, input.length);
            byte[] hash = new byte[digest.getDigestSize()];
            digest.doFinal(hash, 0);
            keyMaterial.write(hash);
            ++iteration;
        }
        return keyMaterial.toByteArray();
    }

    @Override
    public byte[] computeMac(byte[] cmdHeader, byte[] tagsExcludeMac) {
        incrementCounter();
        getMac().update(counterBlock, 0, counterBlock.length);
        if (cmdHeader != null) {
            getMac().updateWithPadding(cmdHeader);
        }
        return MacUtils.trimMacToSeosSize(calculateMac(tagsExcludeMac));
    }

    static byte[] combineHalves(byte[] randomIfd, byte[] randomIcc, int keySize) {
        // Takes keySize/2 bytes of randomIcc and then of randomIfd; called with a 16-byte block
        // size, that is 8 bytes of each, zero-filled if a value is shorter.
        return new TlvWriter().
                write(Arrays.copyOf(randomIcc, keySize / 2)).
                write(Arrays.copyOf(randomIfd, keySize / 2)).
                toByteArray();
    }

    void incrementCounter() {
        // Treats the last 8 bytes as a big-endian long and adds one, so a block ending 00 05
        // becomes one ending 00 06. With an 8-byte block this is the whole block, and
        // Long.MAX_VALUE wraps to Long.MIN_VALUE.
        int offset = counterBlock.length - 8;
        long counter = bytesToLong(Arrays.copyOfRange(counterBlock, offset, offset + 8));
        byte[] counterBytes = longToBytes(counter + 1);
        System.arraycopy(counterBytes, 0, counterBlock, offset, counterBytes.length);
    }

    @Override
    public TagList createSecureData(ApduCommand command, byte[] data, Byte expectedLength) {
        TagEntry cryptogramTag = TagEntry.create(TagList.TagType.CRYPTOGRAM, encrypt(data));
        // The length-expected tag is sent with empty data. The MAC covers the encoded cryptogram
        // and length tags but not the MAC tag itself.
        TagEntry lengthTag = TagEntry.createEmpty(TagList.TagType.LENGTH_EXPECTED);

        byte[] cmdApdu = new TlvWriter().
                write(cryptogramTag.toByteArray()).
                write(lengthTag.toByteArray()).
                toByteArray();

        TagEntry macTag = new TagEntry(TagList.TagType.MAC, computeMac(command.getHeader(), cmdApdu));

        log.debug("Securing apdu content of {} bytes, {}, {}", data.length, cryptogramTag, macTag);
        return new TagList(cryptogramTag, lengthTag, macTag);
    }

    @Override
    public boolean isGlobalKeyReference() {
        return globalKeyReference;
    }

    @Override
    public void verifyResponseMac(TagList tagList) {
        // The counter is incremented before the MAC tag is read, so a check uses up a counter step
        // even when it fails.
        incrementCounter();
        getMac().update(counterBlock, 0, counterBlock.length);
        byte[] receivedMac = tagList.getDataTag(TagList.TagType.MAC).getData();
        // The response is MACed with no header, over every tag except MAC, in the order received.
        byte[] calculatedMac = calculateMac(tagList.toByteArrayExcludeMac());
        MacUtils.validateMac(MacUtils.trimMacToSeosSize(calculatedMac), receivedMac);
    }
}
