/*
 * Builds an admin Select ADF APDU from OIDs held by the SelectAdfSequenceWithPrivacy superclass,
 * which receives the privacy key, the main OID and the preference OIDs; the encoding and copying
 * of those OIDs come from inherited helpers.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.a.a.keys.PrivacyKey;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.SelectionResult;

import java.util.Arrays;

/**
 * Selects an ADF by a sequence of OIDs.
 */
class SelectAdfBySequenceOfOids extends SelectAdfSequenceWithPrivacy {
    SelectAdfBySequenceOfOids(PrivacyKey privacyKey, Oid oid, Oid... preferences) {
        super(privacyKey, oid, preferences);
    }

    /**
     * Select ADF by sequence of OIDs command.
     */
    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        return ApduCommandFactory.adminSelectAdfCommand(encodeOids());
    }

    @Override
    public String toString() {
        return "Select ADF by Sequence of OIDs {oids=" + Arrays.toString(copyOids()) + "}";
    }
}
