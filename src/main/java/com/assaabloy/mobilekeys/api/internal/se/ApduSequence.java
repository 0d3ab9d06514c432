package com.assaabloy.mobilekeys.api.internal.se;

import com.assaabloy.apdu.ApduCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A sequence of APDUs to be sent to the secure element.
 */
public class ApduSequence {

    /**
     * Insertion order is the order in which the APDUs are sent.
     */
    private List<ApduCommand> apdus = new ArrayList<>();

    /**
     * Create an APDU sequence from a string list of APDU unformatted hex strings.
     */
    public static ApduSequence fromStringList(List<String> list) {
        // Hex strings are parsed in list order. An empty list gives an empty sequence.
        ApduSequence apduSequence = new ApduSequence();
        for (String apduHex : list) {
            apduSequence.addApdu(ApduCommand.parseHexString(apduHex));
        }
        return apduSequence;
    }

    /**
     * Add an APDU to the execution sequence.
     */
    public void addApdu(ApduCommand apdu) {
        apdus.add(apdu);
    }

    /**
     * Clear all APDUs in the sequence.
     */
    public void clear() {
        apdus.clear();
    }

    /**
     * Get all APDUs in the sequence.
     */
    public List<ApduCommand> getApduCommands() {
        // Read-only view of the live list, so later addApdu or clear calls show through it.
        return Collections.unmodifiableList(apdus);
    }

    /**
     * Return true if the sequence is empty.
     */
    public boolean isEmpty() {
        return apdus.isEmpty();
    }
}
