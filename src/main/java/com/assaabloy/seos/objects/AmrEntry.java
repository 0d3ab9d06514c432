/*
 * Base AMR object that holds a tag and its data, plus a required priority and a write-empty flag.
 * It encodes itself by passing itself to a SeosObjectWriter and returning the written bytes.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.util.bytes.Validator;

class AmrEntry extends SeosObjectBase implements AmrObject {

    private final boolean writeEmptyFlag;
    private final Priority priority;

    AmrEntry(SeosTag tag, byte[] seosData, boolean writeEmptyFlag, Priority priority) {
        super(tag, seosData);
        Validator.notNull(priority, "amrObjectPriority");
        this.writeEmptyFlag = writeEmptyFlag;
        this.priority = priority;
    }

    @Override
    public Priority amrObjectPriority() {
        return priority;
    }

    @Override
    public byte[] tlvEncode() {
        SeosObjectWriter stream = new SeosObjectWriter();
        stream.writeSeosObject(this);
        return stream.toByteArray();
    }

    @Override
    public boolean writeEmpty() {
        return writeEmptyFlag;
    }

}
