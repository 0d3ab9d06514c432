/*
 * Orders AMR object kinds from OID (0) through data (5); each AmrEntry carries one.
 */
package com.assaabloy.seos.objects;

public enum Priority {

    OID_PRIORITY(0),
    DIVERSIFIER_PRIORITY(1),
    ACCESS_LIST_PRIORITY(2),
    KEYS_PRIORITY(3),
    RESERVED_TAGS_PRIORITY(4),
    DATA_PRIORITY(5);

    private final int value;

    Priority(int val) {
        this.value = val;
    }

}
