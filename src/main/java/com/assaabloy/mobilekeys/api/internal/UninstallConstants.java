package com.assaabloy.mobilekeys.api.internal;

/**
 * Constants used for uninstall
 */
public interface UninstallConstants {

    /**
     * Interface fields are implicitly public static final compile-time constants.
     */
    String ACK_CODE = "snmp.ack";

    /**
     * The name used to store the acknowledgement information
     */
    String SNMP_ACK_PREF = "UNINSTALL_PREF";
}
