/*
 * Builds the data of a file-system initialize command from SNMP credentials. The layout is a fixed
 * two-byte buffer size, a length-prefixed fixed AID and a zero byte. Then come the engine ID and
 * username as DER octet strings, another zero byte, and finally the raw encryption and MAC keys.
 * The constructor stores ArrayUtils.copy results of its inputs, and clearData zeroes only the two
 * key arrays, so toByteArray must run before clearData.
 */
package com.assaabloy.mobilekeys.api.internal.tsm.cdm;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import org.bouncycastle.asn1.DEROctetString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class InstallParameters {

    private static final byte[] SNMP_BUFFER_SIZE = {0x06, 0x00};
    private static final byte[] AID_FS_BYTES = HexUtils.toBytes("A0000004400002010001");

    private byte[] engineId;
    private byte[] username;
    private byte[] plainEncKey;
    private byte[] plainMacKey;

    public InstallParameters(byte[] engineId, byte[] username, byte[] plainEncKey, byte[] plainMacKey) {
        this.engineId = ArrayUtils.copy(engineId);
        this.username = ArrayUtils.copy(username);
        this.plainEncKey = ArrayUtils.copy(plainEncKey);
        this.plainMacKey = ArrayUtils.copy(plainMacKey);
    }

    public void clearData() {
        Arrays.fill(plainEncKey, (byte) 0x00);
        Arrays.fill(plainMacKey, (byte) 0x00);
    }

    public byte[] toByteArray() throws IOException {
        final ByteArrayOutputStream initOutstream = new ByteArrayOutputStream();
        initOutstream.write(SNMP_BUFFER_SIZE, 0, SNMP_BUFFER_SIZE.length);
        // write(int) keeps only the low 8 bits, so this one-byte prefix holds AID lengths up to
        // 255.
        initOutstream.write(AID_FS_BYTES.length);
        initOutstream.write(AID_FS_BYTES, 0, AID_FS_BYTES.length);
        initOutstream.write(0x00);
        // Each DER octet string is tag 0x04, a length, then the bytes; an 8-byte engine ID becomes
        // 10 bytes.
        byte[] byteStream = new DEROctetString(engineId).getEncoded();
        initOutstream.write(byteStream, 0, byteStream.length);
        byteStream = new DEROctetString(username).getEncoded();
        initOutstream.write(byteStream, 0, byteStream.length);
        initOutstream.write(0x00);
        // The keys are written without lengths, so the reader has to know their sizes.
        initOutstream.write(plainEncKey, 0, plainEncKey.length);
        initOutstream.write(plainMacKey, 0, plainMacKey.length);
        return initOutstream.toByteArray();
    }
}
