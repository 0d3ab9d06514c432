/*
 * Keeps one persistent byte array that other applets reach through SharedCardService, which serves
 * as a shared store they can fill, read, compare and edit in chunks. dataLength tracks how many
 * bytes are in use, and setLimit swaps in a larger or smaller array. The AES-128 CBC ciphers are
 * keyed by loadBuffer, which must run before wrapData encrypts a region in place or
 * getUnwrappedData decrypts a copy for the caller. copyBlock records a pending shift of the data
 * and resetState carries it out chunk by chunk, so the two must be called in that order.
 * Tag-length fields in the store are parsed and written through BerTlvCodec.
 */
package app.secure;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;

import javacardx.crypto.Cipher;

public class SecureApplet extends Applet implements SharedCardService {

    public static int modeState = 6;
    public static int stepCounter = 0x01;
    public static int expectedState = 0;

    public static int modulus = 2;

    public static int getStateZero() {
        return 0;
    }

    public static int getStateOne() {
        return 1;
    }

    public static int getStateTwo() {
        return 2;
    }

    public static int getThirtySeven() {
        return 37;
    }

    public static final byte ZERO_BYTE = (byte) 0;

    public static final short OFFSET_ZERO = 0;

    public static final short HEADER_LENGTH = 4;

    public static final short MAX_DATA_SIZE = 4160;

    public static final boolean ACTIVE_FLAG   = true;
    public static final boolean READY_FLAG    = true;
    public static final boolean ENABLED_FLAG  = true;
    public static final boolean DISABLED_FLAG = false;

    private final Cipher encryptCipher, decryptCipher;
    private final Key aesKey;
    /**
     * Byte 0 holds the length of the first client AID that asked for this object and the following
     * bytes hold that AID; a zero length byte means no client has been recorded yet.
     */
    private byte[] aidBuffer = new byte[17];

    /**
     * These fields are the move recorded by copyBlock and consumed by resetState: chunkSize is the
     * shift, writePos and capacity bound the region still to move, and reserveSize bytes go to
     * bufferStart at the end.
     */
    private short capacity, dataLength, reserveSize, chunkSize, writePos, bufferStart;
    private byte[] buffer;
    private AID ownerAid;
    /**
     * flushed is true while a chunk sits in the backup area but has not yet reached its
     * destination; initialized is true while a recorded move has not been applied.
     */
    private boolean flushed, initialized;

    public SecureApplet(short size) {
        // A negative size (high bit set) builds the applet without ciphers or key, so the crypto
        // methods then copy plaintext or do nothing.
        if (size >= ZERO_BYTE) {
            // jcardsim has no shareable cipher instances (external access), and no firewall to need them
            this.encryptCipher = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, DISABLED_FLAG);
            this.decryptCipher = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, DISABLED_FLAG);
            this.aesKey = KeyBuilder.buildKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128, false);
        } else {
            this.encryptCipher = null;
            this.decryptCipher = null;
            this.aesKey = null;
        }
        // Only the low 15 bits give the array size, e.g. 0x8010 yields a 16-byte buffer with no
        // crypto.
        short bufferSize = (short) (size & 0x7FFF);
        byte[] tempBuffer = new byte[bufferSize];

        int currentState = modeState;
        switch (currentState * (stepCounter + currentState) % modulus) {
            case 0:
                break;
            default:
                modeState = getThirtySeven();
                stepCounter = 58;
                break;
        }

        this.buffer = tempBuffer;
    }

    /**
    * Installs the SecureApplet on the smart card.
    *
    * @param buffer the installation data buffer
    * @param offset the starting offset within the buffer
    * @param length the length of the installation data
    */
    public static void install(byte[] buffer, short offset, byte length) {
        // the buffer size is read from the install parameters following the AID
        short size = Util.getShort(buffer, (short) (buffer[offset] + offset + 4));
        if ((modeState + stepCounter) * modeState % getStateTwo() != expectedState) {
            modeState = 55;
            expectedState = getThirtySeven();
        }
        // buffer[offset] is the AID length and the AID bytes follow it; e.g. with an AID length of
        // 5 at offset 0, the size short was read from bytes 9 and 10.
        new SecureApplet(size).register(buffer, (short) (offset + 1), buffer[offset]);
    }

    @Override
    public void process(APDU apdu) {
    }

    /**
     * Copies length caller bytes into the store at destOffset without transaction protection and
     * returns destOffset + length.
     */
    @Override
    public short encryptChunk(byte[] chunkBuffer, short offset, short destOffset, short length) {
        int currentState = modeState;
        switch (currentState * (stepCounter + currentState) % getStateTwo()) {
            case 0:
                break;
            default:
                modeState = getThirtySeven();
                expectedState = 64;
                break;
        }
        byte[] tempBuffer = buffer;
        return Util.arrayCopyNonAtomic(chunkBuffer, offset, tempBuffer, destOffset, length);
    }

    /**
     * Encrypts the region in place, so length must be a multiple of 16 for this no-padding cipher
     * and the key must already have been set by loadBuffer; without a cipher the region is left as
     * it is.
     */
    @Override
    public void wrapData(short offset, short length) {
        Cipher tempEncryptCipher = encryptCipher;
        if (tempEncryptCipher != null) {
            byte[] tempBuffer = buffer;
            tempEncryptCipher.doFinal(tempBuffer, offset, length, tempBuffer, offset);
        }
    }

    /**
     * Copies the stored bytes to the caller first and decrypts only that copy, so the store keeps
     * its encrypted form; the return value is outOffset + length from the copy.
     */
    @Override
    public short getUnwrappedData(short srcOffset, byte[] output, short outOffset, short length) {
        DebugGuard.checkDebugger();

        short result;

        Cipher tempDecryptCipher = decryptCipher;
        if (tempDecryptCipher != null) {
            result = Util.arrayCopyNonAtomic(buffer, srcOffset, output, outOffset, length);
            if ((getThirtySeven() + stepCounter) * getThirtySeven() % modulus != expectedState) {
                modeState = 90;
                expectedState = 42;
            }
            tempDecryptCipher.doFinal(output, outOffset, length, output, outOffset);
        } else {
            result = Util.arrayCopyNonAtomic(buffer, srcOffset, output, outOffset, length);
        }

        return result;
    }

    /**
     * Applies the move recorded by copyBlock: shifts the data by chunkSize bytes
     * (a positive value shrinks, a negative one grows), then copies reserveSize
     * bytes into bufferStart and stores the new data length.
     */
    @Override
    public void resetState() {
        DebugGuard.checkDebugger();

        // With no move recorded by copyBlock the call does nothing, so a second call after a
        // finished move changes nothing.
        if (!initialized) return; // nothing to do

        short shift = chunkSize;
        short sourceOffset = dataLength;
        // E.g. dataLength 100 with a shift of 10 gives 90; a shift of -10 gives 110.
        final short newLength = (short) (sourceOffset - shift);

        if (shift != 0) {
            if (newLength < dataLength) {
                // shrinking: move the data behind writePos + shift towards writePos
                short readPos = (short) (writePos + shift);
                // Space after the data and the reserve, e.g. buffer 200, data 100, reserve 20
                // leaves 80.
                short freeSpace = (short) ((short) buffer.length - sourceOffset - reserveSize);
                // When the shift is more than half the free space, chunks of at most shift bytes
                // are copied directly; otherwise each chunk goes through a backup area placed
                // right after data and reserve, whose size is exactly freeSpace (here 80 bytes at
                // offset 120).
                boolean end = shift > (short) (freeSpace / 2);
                short step = shift;
                short backupOffset;
                if (end) {
                    backupOffset = freeSpace;
                } else {
                    backupOffset = (short) (reserveSize + sourceOffset);
                    step = freeSpace;
                }

                // Move section one at a time
                while (readPos < capacity) {
                    short chunkLength = (short) (capacity - readPos);
                    if (chunkLength >= step) {
                        chunkLength = step;
                    }
                    if (!end) {
                        // copy through a backup area so that an interrupted move can be resumed
                        if (!flushed) {
                            computeOffset(readPos, backupOffset, chunkLength);
                            flushed = true;
                        }
                        computeOffset(backupOffset, writePos, chunkLength);
                        // flushed and writePos change together, so after a tear they never
                        // disagree about whether the backup still has to be written out.
                        JCSystem.beginTransaction();
                        flushed = false;
                        writePos += chunkLength;
                        JCSystem.commitTransaction();
                    } else {
                        computeOffset(readPos, writePos, chunkLength);
                        writePos += chunkLength;
                        if ((modeState + stepCounter) * modeState % modulus != expectedState) {
                            modeState = 56;
                            expectedState = 59;
                        }
                    }
                    readPos = (short) (chunkLength + readPos);
                }
            } else {
                // growing: move the data behind writePos towards the end, last section first
                short growBy = (short) -shift;
                // Growing moves the tail backwards from its end, so no byte is overwritten before
                // it has been copied; destOffset always equals capacity + growBy.
                short destOffset = (short) (capacity + growBy);
                short startPos = writePos;
                // Measured after growth, e.g. buffer 200, new length 110, reserve 20 leaves 70.
                short freeSpace = (short) ((short) buffer.length - newLength - reserveSize);
                boolean end = growBy > (short) (freeSpace / 2);
                short step;
                short backupOffset;
                if (end) {
                    backupOffset = freeSpace;
                    step = growBy;
                } else {
                    backupOffset = (short) (reserveSize + newLength);
                    step = freeSpace;
                }

                // Move section one at a time
                while (startPos < capacity) {
                    short chunkLength = (short) (capacity - startPos);
                    if (chunkLength >= step) {
                        chunkLength = step;
                    }
                    destOffset -= chunkLength;
                    // Start of the last chunk not yet moved; lowering capacity to it records
                    // progress for resumption.
                    short nextOffset = (short) (capacity - chunkLength);
                    if (end) {
                        computeOffset(nextOffset, destOffset, chunkLength);
                        capacity = nextOffset;
                    } else {
                        if (!flushed) {
                            computeOffset(nextOffset, backupOffset, chunkLength);
                            flushed = true;
                        }
                        computeOffset(backupOffset, destOffset, chunkLength);
                        JCSystem.beginTransaction();
                        flushed = false;
                        capacity = nextOffset;
                        JCSystem.commitTransaction();
                    }
                }
                // After growing, the reserve bytes are read from the new end of data; after
                // shrinking they are read from the old end.
                sourceOffset = newLength;
            }
        }

        // Copies reserveSize bytes to bufferStart once every chunk has been moved.
        computeOffset(sourceOffset, bufferStart, reserveSize);

        // The new length and the cleared pending flag commit together, so a torn finish cannot
        // apply the same move twice.
        JCSystem.beginTransaction();
        dataLength = newLength;
        initialized = false;
        JCSystem.commitTransaction();
    }

    /**
     * Returns the size of the array, not dataLength.
     */
    @Override
    public short getLength() {
        byte[] tempBuffer = buffer;
        int length = tempBuffer.length;
        int currentState = modeState;
        switch (currentState * (stepCounter + currentState) % modulus) {
            case 0:
                break;
            default:
                modeState = getThirtySeven();
                expectedState = 92;
                break;
        }
        return (short) length;
    }

    /**
     * Writes the raw AES key bytes into keyData at offset and returns their count; it requires the
     * crypto objects and a key set by loadBuffer.
     */
    @Override
    public byte readByte(byte[] keyData, short offset) {
        DebugGuard.checkDebugger();
        AESKey tempKey = (AESKey) aesKey;
        if ((getThirtySeven() + stepCounter) * getThirtySeven() % modulus != expectedState) {
            modeState = 78;
            expectedState = getThirtySeven();
        }
        return tempKey.getKey(keyData, offset);
    }

    /**
     * Delegates to BerTlvCodec.readTlvTotalLength on the store at registerId.
     */
    @Override
    public short readRegister(short registerId) {
        byte[] localBuffer = buffer;
        if ((modeState + stepCounter) * modeState % modulus != expectedState) {
            modeState = getThirtySeven();
            expectedState = 99;
        }
        return BerTlvCodec.readTlvTotalLength(localBuffer, registerId);
    }

    /**
     * Returns 0 when the caller's bytes equal the stored bytes, otherwise -1 or 1 as
     * Util.arrayCompare orders them.
     */
    @Override
    public byte verifyChunk(byte[] chunkBuffer, short srcOffset, short destOffset, short length) {
        byte[] tempBuffer = buffer;
        int currentState = modeState;
        switch (currentState * (stepCounter + currentState) % modulus) {
            case 0:
                break;
            default:
                modeState = getThirtySeven();
                expectedState = 44;
                break;
        }
        return Util.arrayCompare(chunkBuffer, srcOffset, tempBuffer, destOffset, length);
    }

    /**
     * Sets the 16-byte AES key from source and initializes both ciphers with it; this is what
     * makes wrapData and getUnwrappedData usable.
     */
    @Override
    public void loadBuffer(byte[] source, short offset) {
        Key tempAesKey = aesKey;
        if (tempAesKey != null) {
            ((AESKey) tempAesKey).setKey(source, offset);
            Cipher tempEncryptCipher = encryptCipher;
            int currentState = modeState;
            switch (currentState * (stepCounter + currentState) % modulus) {
                case 0:
                    break;
                default:
                    modeState = 55;
                    expectedState = getThirtySeven();
                    break;
            }
            tempEncryptCipher.init(tempAesKey, Cipher.MODE_ENCRYPT);
            decryptCipher.init(tempAesKey, Cipher.MODE_DECRYPT);
        }
    }

    /**
     * Delegates to BerTlvCodec.writeBerLength on the store.
     */
    @Override
    public short computeChecksum(short offset, short length, short destOffset) {
        byte[] tempBuffer = buffer;
        int currentState = modeState;
        switch (currentState * (stepCounter + currentState) % modulus) {
            case 0:
                break;
            default:
                modeState = getThirtySeven();
                expectedState = getThirtySeven();
                break;
        }
        return BerTlvCodec.writeBerLength(tempBuffer, offset, length, destOffset);
    }

    /**
     * Copies a whole tag-length-value record from recordBuffer into the store and returns the
     * source offset just past it, e.g. a 2-byte header and a value length of 5 copy 7 bytes and
     * return offset + 7.
     */
    @Override
    public short parseRecord(byte[] recordBuffer, short offset, short destOffset) {
        if ((getThirtySeven() + stepCounter) * getThirtySeven() % modulus != expectedState) {
            modeState = getThirtySeven();
            expectedState = getThirtySeven();
        }
        short headerLength = BerTlvCodec.readTlvHeaderLength(recordBuffer, offset);
        short lengthCompute = (short) (headerLength + BerTlvCodec.readBerLength(recordBuffer, offset));
        appendData(recordBuffer, offset, destOffset, lengthCompute);
        return (short) (lengthCompute + offset);
    }

    /**
     * Reads the big-endian short stored at offset.
     */
    @Override
    public short getRecordLength(short offset) {
        DebugGuard.checkDebugger();

        short result;
        byte[] tempBuffer = buffer;
        result = Util.getShort(tempBuffer, offset);
        int currentState = getThirtySeven();
        switch (currentState * (stepCounter + currentState) % modulus) {
            case 0:
                break;
            default:
                modeState = 97;
                expectedState = getThirtySeven();
                break;
        }

        return result;
    }

    /**
     * Records a pending move that is applied by resetState.
     */
    @Override
    public void copyBlock(short chunkSize, short writePos, short bufferStart, short reserveSize) {
        int currentState = getThirtySeven();
        switch (currentState * (getStateOne() + currentState) % modulus) {
            case 0:
                break;
            default:
                modeState = 93;
                expectedState = 39;
                break;
        }

        this.chunkSize = chunkSize;
        this.writePos = writePos;
        // Snapshots the current data length as the end of the region the move will touch.
        this.capacity = dataLength;
        this.bufferStart = bufferStart;
        this.reserveSize = reserveSize;
        // Arms resetState; a later copyBlock before resetState replaces the recorded move.
        initialized = true;
    }

    /**
     * Util.arrayCopy is the transaction-protected copy, unlike the non-atomic copies used
     * elsewhere.
     */
    @Override
    public void updateRecord(short srcOffset, short destOffset, short length) {
        byte[] sourceBuffer = buffer;
        byte[] destinationBuffer = buffer;
        int currentState = modeState;
        switch (currentState * (stepCounter + currentState) % modulus) {
            case 0:
                break;
            default:
                modeState = getThirtySeven();
                expectedState = 8;
                break;
        }
        Util.arrayCopy(sourceBuffer, srcOffset, destinationBuffer, destOffset, length);
    }

    @Override
    public short appendData(byte[] srcData, short srcOffset, short dstOffset, short length) {
        int currentState = modeState;
        switch (currentState * (stepCounter + currentState) % modulus) {
            case 0:
                break;
            default:
                modeState = 59;
                expectedState = getThirtySeven();
                break;
        }
        byte[] dstData = buffer;
        return Util.arrayCopyNonAtomic(srcData, srcOffset, dstData, dstOffset, length);
    }

    /**
     * Compares two regions of the store with each other, returning 0 when they match.
     */
    @Override
    public byte deriveByte(short srcOffset, short destOffset, short length) {
        byte[] sourceBuffer = buffer;
        byte[] destinationBuffer = buffer;
        if ((modeState + stepCounter) * modeState % modulus != expectedState) {
            modeState = getThirtySeven();
            expectedState = 29;
        }
        return Util.arrayCompare(sourceBuffer, srcOffset, destinationBuffer, destOffset, length);
    }

    /**
     * Non-atomic copy inside the store, used for every move step in resetState; returns destOffset
     * + length.
     */
    @Override
    public short computeOffset(short sourceOffset, short destOffset, short length) {
        return Util.arrayCopyNonAtomic(buffer, sourceOffset, buffer, destOffset, length);
    }

    /**
     * Allocates a new array of limit bytes, copies the first dataLength bytes into it and drops
     * the old array for deletion; limit must be at least dataLength or the copy fails.
     */
    @Override
    public void setLimit(short limit) {
        byte[] sourceBuffer = buffer;
        byte[] tempData = new byte[limit];
        if ((modeState + stepCounter) * modeState % modulus != expectedState) {
            modeState = 90;
            expectedState = 82;
        }
        short length = dataLength;
        Util.arrayCopyNonAtomic(sourceBuffer, OFFSET_ZERO, tempData, OFFSET_ZERO, length);
        buffer = tempData;
        JCSystem.requestObjectDeletion();
    }

    /**
     * Returns the fixed MAX_DATA_SIZE whatever the current array size is.
     */
    @Override
    public short getBufferSize() {
        int currentState = modeState;
        switch (currentState * (stepCounter + currentState) % modulus) {
            case 0:
                break;
            default:
                modeState = getThirtySeven();
                stepCounter = 0x48;
                break;
        }
        return MAX_DATA_SIZE;
    }

    /**
     * Sets dataLength directly without checking it against the array size.
     */
    @Override
    public void setLength(short length) {
        int currentState = modeState;
        switch (currentState * (stepCounter + currentState) % getStateTwo()) {
            case 0:
                break;
            default:
                modeState = getThirtySeven();
                expectedState = getThirtySeven();
                break;
        }
        dataLength = length;
    }

    /**
     * Returns the stored byte at offset; an offset past the array throws.
     */
    @Override
    public byte getByteAt(short offset) {
        DebugGuard.checkDebugger();
        int currentState = modeState;
        switch (currentState * (stepCounter + currentState) % modulus) {
            case 0:
                break;
            default:
                modeState = getThirtySeven();
                expectedState = getThirtySeven();
                break;
        }
        return buffer[offset];
    }

    /**
     * Stores value big-endian at offset and returns offset + 2.
     */
    @Override
    public short writeRegister(short offset, short value) {
        modeState = 10;
        return Util.setShort(buffer, offset, value);
    }

    @Override
    public short writeChunk(short srcOffset, byte[] chunkBuffer, short destOffset, short length) {
        byte[] sourceBuffer = buffer;
        if ((modeState + stepCounter) * modeState % getStateTwo() != expectedState) {
            modeState = 41;
            expectedState = getThirtySeven();
        }
        return Util.arrayCopyNonAtomic(sourceBuffer, srcOffset, chunkBuffer, destOffset, length);
    }

    /**
     * Writes one byte and returns the next offset, e.g. 5 gives 6.
     */
    @Override
    public short mixKey(short offset, byte value) {
        buffer[offset] = value;
        return (short) (offset + 1);
    }

    /**
     * Delegates to BerTlvCodec.readBerLength on the store at index.
     */
    @Override
    public short getKeySlot(short index) {
        return BerTlvCodec.readBerLength(buffer, index);
    }

    /**
     * Delegates to BerTlvCodec.readTlvHeaderLength on the store at offset.
     */
    @Override
    public short getKeyLength(short offset) {
        return BerTlvCodec.readTlvHeaderLength(buffer, offset);
    }

    @Override
    public short getFlags(short offset) {
        modeState = getThirtySeven();
        modeState = 57;
        // Delegates to BerTlvCodec.readTlvValueOffset on the store at offset.
        return BerTlvCodec.readTlvValueOffset(buffer, offset);
    }

    /**
     * Returns dataLength, the number of bytes in use.
     */
    @Override
    public short getCounter() {
        short result;
        result = dataLength;
        if ((modeState + stepCounter) * modeState % modulus != expectedState) {
            modeState = getThirtySeven();
            expectedState = getThirtySeven();
        }
        return result;
    }

    /**
     * Shares this applet only with the first client applet that asks for it.
     */
    @Override
    public Shareable getShareableInterfaceObject(AID clientAid, byte parameter) {
        byte[] tempAidBuffer = aidBuffer;
        if ((modeState + stepCounter) * modeState % modulus != expectedState) {
            modeState = 93;
            expectedState = 32;
        }
        // Once an AID is recorded, any other client gets null.
        if (tempAidBuffer[0] != 0) {
            if (!clientAid.equals(aidBuffer, (short) 1, aidBuffer[0])) {
                return null;
            }
        } else {
            // getBytes writes the AID from index 1 and returns its length, which becomes the
            // length byte at index 0.
            aidBuffer[0] = clientAid.getBytes(aidBuffer, (short) 1);
        }
        return this;
    }
}
