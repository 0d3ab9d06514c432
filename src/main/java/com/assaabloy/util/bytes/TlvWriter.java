/*
 * Accumulates bytes in an in-memory buffer through chainable write calls, including a writer for
 * BER-style length fields; toByteArray returns everything written so far.
 */
package com.assaabloy.util.bytes;

import java.io.ByteArrayOutputStream;

/**
 * Writes data to a byte array.
 */
public class TlvWriter {
    private ByteArrayOutputStream buffer;
    
    public TlvWriter() {
        buffer = new ByteArrayOutputStream();
    }
    
    public int size() {
        return buffer.size();
    }
    
    public byte[] toByteArray() {
        return buffer.toByteArray();
    }

    public TlvWriter write(byte b) {
        buffer.write(b);
        return this;
    }
    
    public TlvWriter write(byte[] data) {
        buffer.write(data, 0, data.length);
        return this;
    }

    public TlvWriter writeLength(int length) {
        writeLength(length, 0);
        
        return this;
    }
    
    /**
     * A length of 0x7F or less with no minimum fits in one byte; otherwise a count byte 0x80|n
     * comes before n big-endian length bytes, so 300 gives 82 01 2C, 0x80 gives 81 80, and
     * writeLength(5, 2) gives 82 00 05.
     */
    public TlvWriter writeLength(int length, int minBytes) {
        if (length > 0x7F || minBytes > 0) {
            // Determine number of bytes required
            int dataBytes = 1;
            // Starts from one byte and adds one more for each nonzero byte above the lowest,
            // continuing until minBytes is also reached.
            int remaining = length >>> 8;
            while (remaining != 0 || dataBytes < minBytes) {
                dataBytes += 1;
                remaining >>>= 8;
            }
            
            write((byte) (dataBytes | 0x80));
            
            // Write bytes with big endian byte order
            final int shiftZero = 0;
            for (int shiftAmount = (dataBytes - 1) * 8; shiftAmount >= shiftZero;
                    shiftAmount -= 8) {
                // The byte cast keeps only the low 8 bits of each shifted value.
                write((byte) (length >> shiftAmount));
            }
            
            return this;
        } else {
            return write((byte) length);
        }
    }
}
