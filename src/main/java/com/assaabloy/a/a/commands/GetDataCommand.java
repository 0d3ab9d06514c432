/*
 * Reads one Seos object from the card by its encoded tag. createCommand puts the tag bytes into a
 * Get Data APDU. parseResponse decodes the first object in the response with SeosObjectReader and
 * returns it as the caller's type. Secure messaging is marked supported.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.SeosException;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.seos.objects.SeosObject;
import com.assaabloy.seos.objects.SeosObjectReader;

import java.io.IOException;

class GetDataCommand<T extends SeosObject> implements SeosCommand<T> {
    private final EncodedTag tag;

    GetDataCommand(EncodedTag tag) {
        this.tag = tag;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        return ApduCommandFactory.getDataCommand(tag.getBytes());
    }

    @Override
    public T parseResponse(byte[] response) {
        try {
            SeosObject seosObject = new SeosObjectReader(response).readObject();
            // A null from the reader is returned as null; an IOException from the reader is
            // rethrown below as a SeosException with the cause attached.
            return seosObject == null ? null : (T)seosObject;
        }
        catch (ClassCastException e) {
            throw new SeosException("Invalid Seos object class", e);
        }
        catch (IOException e) {
            throw new SeosException("Failed to read command result", e);
        }
    }

    @Override
    public boolean supportsSecureMessaging() {
        return true;
    }

    @Override
    public String toString() {
        return "Get Data {tag=" + tag.getTag().toHexString() + '}';
    }
}
