/*
 * Enumerates where a secure element can reside, embedded through emulated.
 */
package com.assaabloy.mobilekeys.api;

public enum SecureElementType {
    EMBEDDED,
    SIM,
    MICRO_SD,
    EXTERNAL_CARD,
    EMULATED;
}
