package com.assaabloy.mobilekeys.api;

/**
 * Identifier for a mobile key or credential and the counter for how many times it has been used.
 *
 */
public class MobileKeyUsage {
    /**
     * Neither field is reassigned after construction, and there are no setters.
     */
    private MobileKeyIdentifier objectIdentifier;
    private int counter;

    /**
     * Neither argument is checked; a null identifier prints as null in toString.
     */
    public MobileKeyUsage(final MobileKeyIdentifier objectIdentifier, final int counter) {
        this.objectIdentifier = objectIdentifier;
        this.counter = counter;
    }

    public int counter() {
        return counter;
    }

    public MobileKeyIdentifier objectIdentifier() {
        return objectIdentifier;
    }

    @Override
    public String toString() {
        return "MobileKeyUsage{" +
            "identifier=" + objectIdentifier +
            ", counter=" + counter +
            '}';
    }
}
