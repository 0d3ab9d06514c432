/*
 * Values that a CdmData stores in its type field.
 */
package com.assaabloy.mobilekeys.cdm;

public enum CdmType {
    SOFT_TOKEN,
    SCP02,
    UNKNOWN
}
