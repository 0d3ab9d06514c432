/*
 * Wraps the applet's endpoint parameters and selection result together with an API version and
 * exposes them as display-ready values. Byte fields become hex strings, sizes become decimal
 * strings and version strings pass through. Every getter reads the wrapped objects on each call,
 * and nothing is cached.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.internal.util.Environment;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;
import com.assaabloy.seos.objects.EndpointParams;
import com.assaabloy.seos.objects.SelectionResult;

import java.math.BigInteger;

/**
 * What the Seos applet tells of its endpoint. The endpoint is personalized once its SNMP user is
 * active; the endpoint id is the SNMP engine id read as an unsigned number ("0" while unset), and
 * the server of an endpoint is the one of the environment its SNMP user name belongs to.
 */
public class EndpointInfo {

    private final EndpointParams params;
    private final SelectionResult selectionResult;
    private final String apiVersion;

    public EndpointInfo(EndpointParams params, SelectionResult selectionResult, String apiVersion) {
        this.params = params;
        this.selectionResult = selectionResult;
        this.apiVersion = apiVersion;
    }

    public boolean isPersonalized() {
        return params.snmpUserActive();
    }

    public String getEndpointId() {
        byte[] engineId = params.snmpEngineId();
        // The signum of 1 reads the bytes as unsigned, so bytes 0x01 0x00 give "256" and a leading
        // 0xFF stays positive; an empty array gives "0".
        return engineId == null ? null : new BigInteger(1, engineId).toString();
    }

    public String getDirectDownloadURL() {
        // Goes through getUsername, so the environment lookup receives the hex form of the SNMP
        // user name, not its raw bytes.
        return Environment.fromUsername(getUsername()).url();
    }

    public String getEngineId() {
        // Unlike getEndpointId, this gives the engine id as hex and does no null test of its own.
        return HexUtils.toHex(params.snmpEngineId());
    }

    public String getUsername() {
        return HexUtils.toHex(params.snmpUserName());
    }

    public HashAlgorithm getHashAlgorithm() {
        return selectionResult.hashAlgorithm();
    }

    public EncryptionAlgorithm getEncryptionAlgorithm() {
        return selectionResult.encryptionAlgorithm();
    }

    public String getAllocatedFileSystemSize() {
        return String.valueOf(params.allocatedFileSystemSize());
    }

    public String getSnmpBufferSize() {
        return String.valueOf(params.snmpBufferSize());
    }

    public String getEndpointAppVersion() {
        return params.seosAppletVersion();
    }

    public String getToolsVersion() {
        return params.toolsAppletVersion();
    }

    public String getFileSystemVersion() {
        return params.fileSystemAppletVersion();
    }

    public String getApiVersion() {
        return apiVersion;
    }
}
