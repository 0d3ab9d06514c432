/*
 * Recognises Seos AIDs: the fixed applet AID, or any longer AID that starts with the base soft
 * AID. It also builds the select response that reports a given AID.
 */
package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.apdu.StatusWord;
import com.assaabloy.seos.SeosConstants;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class SoftAidTranslator {

    private static final byte[] BASE_SOFT_AID = HexUtils.toBytes("A0000004400006010001");
    private static final int FILE_CONTROL_INFORMATION_TAG = 0x6f;
    private static final int DF_NAME_TAG = 0x84;

    private SoftAidTranslator() {

    }

    public static boolean isSoftSeosAid(byte[] aid) {

        // The AID must be strictly longer, so one equal to the base prefix alone is not soft.
        return aid.length > BASE_SOFT_AID.length
            && Arrays.equals(BASE_SOFT_AID, Arrays.copyOf(aid, BASE_SOFT_AID.length));
    }

    public static boolean isValidSeosAid(byte[] aid) {

        return Arrays.equals(SeosConstants.getSeosAppletAid(), aid) || isSoftSeosAid(aid);
    }

    public static ApduResponse selectResponseWithCorrectAid(byte[] aid) {

        final ByteArrayOutputStream responseBuilder = new ByteArrayOutputStream();

        responseBuilder.write(FILE_CONTROL_INFORMATION_TAG);
        // The outer length counts the DF name tag, its length byte and the AID; a 12-byte AID
        // gives 6F 0E 84 0C, the AID, then the status word.
        responseBuilder.write(2 + aid.length);
        responseBuilder.write(DF_NAME_TAG);
        responseBuilder.write(aid.length);
        responseBuilder.write(aid, 0, aid.length);
        // Appends the two bytes of the NO_ERROR status word.
        responseBuilder.write(StatusWord.NO_ERROR.toBytes(), 0, 2);

        return new ApduResponse(responseBuilder.toByteArray());
    }
}
