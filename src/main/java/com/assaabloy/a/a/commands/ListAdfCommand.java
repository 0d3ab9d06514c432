/*
 * Lists the card's ADFs as a map from OID to metadata. createCommand sets the include-metadata and
 * only-changed flags on the List ADF APDU and sends the TLV-encoded selector OID as its data.
 * parseResponse walks the returned objects in order and pairs each OID with a following Metadata
 * object when metadata was requested. Secure messaging is marked unsupported.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.SeosException;
import com.assaabloy.seos.objects.Metadata;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.seos.objects.SeosObject;
import com.assaabloy.seos.objects.SeosObjectReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * List ADF Command retrieves a list of OID:s (with optional MetaData).
 */
class ListAdfCommand implements SeosCommand<Map<Oid, Metadata>> {
    /**
     * Empty OID that SeosCommands.listAdf passes as the selector when the whole list is wanted
     * rather than a subset.
     */
    static final Oid ALL_ADFS = new Oid(new byte[0]);
    private final Oid oidSelector;
    private final boolean includeMetadata;
    private final boolean onlyChangedAdfs;

    ListAdfCommand(Oid oidSelector, boolean includeMetadata, boolean onlyChangedAdfs) {
        this.oidSelector = oidSelector;
        this.includeMetadata = includeMetadata;
        this.onlyChangedAdfs = onlyChangedAdfs;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        ApduCommand apdu = ApduCommandFactory.listAdfCommand(includeMetadata, onlyChangedAdfs);
        apdu.setData(oidSelector.tlvEncode());
        return apdu;
    }

    @Override
    public Map<Oid, Metadata> parseResponse(byte[] response) {
        try {
            Map<Oid, Metadata> map = new HashMap<>();
            SeosObjectReader reader = new SeosObjectReader(response);
            SeosObject next;
            // Each OID may be followed by its metadata; the object read after it starts the next entry
            for (SeosObject some = reader.readObject(); some != null; some = next) {
                next = reader.readObject();
                // Trace for the objects OID A, Metadata M, OID B with metadata requested: A is
                // paired with M and B is read ahead. On the next pass B finds null, is stored with
                // null metadata, and the loop ends.
                if (includeMetadata && next instanceof Metadata) {
                    map.put((Oid) some, (Metadata) next);
                    next = reader.readObject();
                } else {
                    // If metadata was not requested, or no Metadata object follows, the OID maps
                    // to null and the object already in next starts the following entry.
                    map.put((Oid) some, null);
                }
            }
            return map;
        }
        catch (IOException e) {
            throw new SeosException("Failed to parse data", e);
        }
    }

    /**
     * ListADF does not use secure messaging.
     */
    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        return "List ADFs {oidSelector=" + oidSelector + ", includeMetadata=" + includeMetadata + ", onlyChangedAdfs=" + onlyChangedAdfs +
                '}';
    }
}
