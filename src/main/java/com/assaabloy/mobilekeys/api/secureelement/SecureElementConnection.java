/*
 * Extends ApduConnection with applet selection by AID (optionally keeping the channel open), reads
 * of identifying data, and uninstall. Uninstall takes the parameters for a later acknowledgement
 * and answers with one of four UninstallResult values, each of which callers must handle.
 */
package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.mobilekeys.api.SecureElementType;
import com.assaabloy.seos.apdu.ApduConnection;

import java.io.IOException;

/**
 * A connection to one secure element, over which the Seos applet is reached.
 */
public interface SecureElementConnection extends ApduConnection {

    enum UninstallResult {
        OK, ASYNCHRONOUS, NOT_SUPPORTED, FAILED
    }

    String getName();

    SecureElementType getSecureElementType();

    void close();

    ApduResponse select(byte[] aid) throws IOException;

    ApduResponse select(byte[] aid, boolean keepOpen) throws IOException;

    String getCardUniqueData();

    String getIssuerId();

    String getSsdDiversificationData();

    UninstallResult uninstall(AsynchronousUninstallParameters asynchronousUninstallParameters);
}
