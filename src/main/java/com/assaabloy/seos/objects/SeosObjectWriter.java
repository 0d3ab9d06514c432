/*
 * Accumulates TLV-encoded AmrObjects into one byte array, skipping empty objects that need not be
 * written.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.util.bytes.TlvWriter;

class SeosObjectWriter {
    private TlvWriter buffer = new TlvWriter();

    public int size() {
        return buffer.size();
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }

    public void writeSeosObject(AmrObject object) {
        byte[] contents = object.seosData();
        // An object with null or empty data is skipped unless writeEmpty asks for it; otherwise
        // its tag, length and data are appended.
        if (object.writeEmpty()
        		|| (contents != null && contents.length > 0)) {
	        buffer.write(object.seosTag().toBytes()).writeLength(object.seosData().length).write(object.seosData());
        }
    }
}
