/*
 * Pairs a key's hex OID with its card technology. The one-argument constructor assumes SEOS, while
 * MobileKey passes the technology taken from the key's metadata.
 */
package com.assaabloy.mobilekeys.api;

/**
 * Identifies a mobile key by its OID, as hex.
 */
public class MobileKeyIdentifier {

    private final String value;
    private final CardTechnology cardTechnology;

    public MobileKeyIdentifier(String value) {
        this(value, CardTechnology.SEOS);
    }

    public MobileKeyIdentifier(String value, CardTechnology cardTechnology) {
        this.value = value;
        this.cardTechnology = cardTechnology;
    }

    public String value() {
        return value;
    }

    public CardTechnology cardTechnology() {
        return cardTechnology;
    }

    /**
     * Returns only the hex value, so string concatenation shows the OID without the technology.
     */
    @Override
    public String toString() {
        return value;
    }
}
