/*
 * Holds fixed Seos identifiers, default file system initialization parameters and two permission
 * tags. Every byte array is kept private and handed out only as a fresh copy.
 */
package com.assaabloy.seos;

import com.assaabloy.seos.objects.SeosTag;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;

/**
 * Constants for Seos.
 */
public final class SeosConstants {
    private static final byte[] APPLET_AID = HexUtils.toBytes("A0000004400001010001");
    private static final byte[] FILE_SYSTEM_APPLET_AID = HexUtils.toBytes("A0000004400002010001");
    private static final byte[] ROOT_OID = HexUtils.toBytes("2A8570811E10");
    private static final byte[] DEFAULT_INIT_FILESYSTEM_PARAMS = HexUtils.toBytes("1F40 0A A0000004400002010001 00 0400 0400 00 0400");

    public static final SeosTag INS_CORE_ADMINISTRATION_PERMISSION_TAG = new SeosTag(0x06);
    public static final SeosTag ADD_REMOVE_ADF_PERMISSION_TAG = new SeosTag(0x61);


    /**
     * Each getter returns Arrays.copyOf, so a caller that modifies the returned array cannot alter
     * the constant seen by later callers.
     */
    public static byte[] getDefaultInitFilesystemParams() {
        return Arrays.copyOf(DEFAULT_INIT_FILESYSTEM_PARAMS, DEFAULT_INIT_FILESYSTEM_PARAMS.length);
    }

    public static byte[] getSeosAppletAid() {
        return Arrays.copyOf(APPLET_AID, APPLET_AID.length);
    }

    public static byte[] getSeosFileSystemAppletAid() {
        return Arrays.copyOf(FILE_SYSTEM_APPLET_AID, FILE_SYSTEM_APPLET_AID.length);
    }

    public static byte[] getSeosRootOid() {
        return Arrays.copyOf(ROOT_OID, ROOT_OID.length);

    }
}
