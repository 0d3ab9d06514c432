/*
 * Declares the operations one Java Card applet can expose to another through the platform's
 * shared-object mechanism. Extending Shareable is what lets the runtime hand an implementation of
 * this interface across the applet firewall to a client in a different context. Every method takes
 * and returns short or byte values, which matches the platform's 16-bit arithmetic.
 */
package app.secure;

import javacard.framework.Shareable;

public interface SharedCardService
extends Shareable {
    public void resetState();

    public short getLength();

    /**
     * Methods taking a byte[] get an array owned by the calling context, and under the firewall
     * rules an implementation can access it only if it is a global array such as the APDU buffer.
     */
    public short encryptChunk(byte[] buffer, short offset, short length, short target);

    public void setLimit(short value);

    public short readRegister(short value);

    public short computeChecksum(short offset, short length, short value);

    public short getCounter();

    public byte verifyChunk(byte[] buffer, short offset, short length, short target);

    public byte readByte(byte[] buffer, short offset);

    public short writeChunk(short value, byte[] buffer, short offset, short length);

    public short getKeyLength(short value);

    public void loadBuffer(byte[] buffer, short offset);

    public void setLength(short value);

    public short parseRecord(byte[] buffer, short offset, short length);

    public short getRecordLength(short value);

    public void updateRecord(short offset, short length, short value);

    public short appendData(byte[] buffer, short offset, short length, short target);

    public short getFlags(short value);

    public short mixKey(short value, byte key);

    public short getKeySlot(short value);

    public byte deriveByte(short offset, short length, short value);

    public short getBufferSize();

    public short computeOffset(short offset, short length, short value);

    public byte getByteAt(short value);

    public short writeRegister(short first, short second);

    public void copyBlock(short source, short sourceOffset, short target, short length);

    public short getUnwrappedData(short value, byte[] buffer, short offset, short length);

    public void wrapData(short offset, short length);
}
