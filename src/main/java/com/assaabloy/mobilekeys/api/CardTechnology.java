/*
 * Maps each card technology to a fixed integer code and back.
 */
package com.assaabloy.mobilekeys.api;

public enum CardTechnology {
    SEOS(0), MIFARE(1), ICLASS(2);

    private final int code;

    private CardTechnology(final int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /**
     * Compares the code with each constant's code in turn; for example 2 gives ICLASS, and any
     * code other than 0, 1 or 2 throws IllegalArgumentException instead of returning null.
     */
    public static CardTechnology fromCode(final int code) {
        if (code == CardTechnology.SEOS.code()) {
            return CardTechnology.SEOS;
        } else if (code == CardTechnology.MIFARE.code()) {
            return CardTechnology.MIFARE;
        } else if (code == CardTechnology.ICLASS.code()){
            return CardTechnology.ICLASS;
        } else {
            throw new IllegalArgumentException("Unknown card technology code: " + code);
        }
    }
}
