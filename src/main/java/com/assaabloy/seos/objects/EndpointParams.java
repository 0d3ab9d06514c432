package com.assaabloy.seos.objects;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;
import com.assaabloy.seos.SeosException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Endpoint parameters read from a run of DER octet strings. Any field after the last complete one
 * stays null.
 */
public final class EndpointParams extends SeosObjectBase {

    public static final SeosTag ENDPOINT_PARAM_TAG = new SeosTag(0xFF44);

    private byte[] engineId;
    private byte[] userName;
    private boolean userActive;

    private String toolsVersion;
    private String fileSystemVersion;
    private String seosVersion;
    private String javaCardVersion;
    private String optionFlags;

    private Integer allocatedSize;
    private Integer topOfFileSystem;
    private Integer snmpBufferSize;
    private Integer remainingEpromSize;
    private Integer remainingTransientSpace;

    
    /**
     * Fields are read in a fixed order: engine ID, user name and active flag, then one octet
     * string packing three applet versions, the Java Card version, option flags and five 2-byte
     * sizes. A version block that is too short ends parsing quietly, so the remaining getters
     * return null.
     */
    EndpointParams(byte[] seosData) {
        super(ENDPOINT_PARAM_TAG, seosData);
        ASN1InputStream reader = null;

        try {
            reader = new ASN1InputStream(seosData);

            engineId = readOctetString(reader).getOctets();
            userName = readOctetString(reader).getOctets();
            byte[] userActiveBytes = readOctetString(reader).getOctets();
            // Only a first byte of -127 (0x81 unsigned) marks the user active; any other value
            // means inactive.
            userActive = userActiveBytes[0] == -127;

            DEROctetString versionBytes = readOctetString(reader);
            ByteArrayInputStream versionStream = new ByteArrayInputStream(versionBytes.getOctets());

            toolsVersion = decodeVersion(readBytes(versionStream, 2));
            fileSystemVersion = decodeVersion(readBytes(versionStream, 2));
            seosVersion = decodeVersion(readBytes(versionStream, 2));
            byte[] version = readBytes(versionStream, 2);
            // Both bytes are printed as signed decimals, e.g. {3, 1} gives "3.1".
            javaCardVersion = version[0] + "." +  version[1];

            // Four bytes become a binary string without leading zeros, e.g. 0x00000005 gives
            // "101".
            optionFlags = Integer.toBinaryString(toInt(readBytes(versionStream, 4)));

            // Each size is an unsigned 16-bit big-endian value, e.g. {0x01, 0x00} gives 256.
            allocatedSize = toInt(readBytes(versionStream, 2));
            topOfFileSystem = toInt(readBytes(versionStream, 2));
            snmpBufferSize = toInt(readBytes(versionStream, 2));
            remainingEpromSize = toInt(readBytes(versionStream, 2));
            remainingTransientSpace = toInt(readBytes(versionStream, 2));
        } catch (ParseFailure e) {
            // End of recognized fields. Return what we have got.
        } catch (IOException e) {
            // Read errors from the ASN.1 stream become a SeosException that carries the whole
            // input as hex.
            throw new SeosException("Failed to read endpoint parameters from stream, data: " + HexUtils.toHex(seosData), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Left-pads to four bytes and reads big-endian, so inputs shorter than four bytes come out
     * unsigned: {0xFF, 0xFF} gives 65535. More than four bytes throws.
     */
    static int toInt(byte[] bytes) {
        byte[] paddedBytes = new byte[4];
        System.arraycopy(bytes, 0, paddedBytes, paddedBytes.length - bytes.length, bytes.length);
        return ByteBuffer.wrap(paddedBytes).getInt();
    }

    private DEROctetString readOctetString(ASN1InputStream reader) throws IOException {
        DEROctetString octets = (DEROctetString) reader.readObject();
        if (octets == null) {
            throw new ParseFailure();
        }
        return octets;
    }

    /**
     * Uses a single read call. Fewer bytes than requested, or -1 at end of stream, throws
     * ParseFailure, which the constructor treats as the end of the known fields.
     */
    private byte[] readBytes(InputStream stream, int toRead) throws IOException {
        byte[] bytes = new byte[toRead];
        int read = stream.read(bytes);
        if (read < toRead) {
            throw new ParseFailure();
        }
        return bytes;
    }

    private String decodeVersion(byte[] versionBytes) {
        // The high nibble is major and the low nibble is minor. The low 7 bits of the second byte
        // are patch, and its top bit flags a snapshot. E.g. {0x12, 0x83} gives "1.2.3-SNAPSHOT".
        int major = versionBytes[0] >>> 4;
        int minor = versionBytes[0] & ((1 << 3) | (1 << 2) | (1 << 1) | (1 << 0));
        int patch = versionBytes[1] & ((1 << 6) | (1 << 5) | (1 << 4) | (1 << 3) | (1 << 2) | (1 << 1) | (1 << 0));
        int snapShot = versionBytes[1] & (1 << 7);
        return major + "." + minor + "." + patch + (snapShot == 0 ? "" : "-SNAPSHOT");
    }

    /**
     * Maximum permissible size for the SEOS file system.
     *
     * @return The maximum allowed size if known. {@code null} if not available on the endpoint.
     */
    public Integer allocatedFileSystemSize() {
        return allocatedSize;
    }

    /**
     * Current used size of the file system.
     *
     * @return The size of the used part of the file system if known. {@code null} if not available on the endpoint.
     */
    public Integer currentTopOfFileSystem() {
        return topOfFileSystem;
    }

    /**
     * Equality and hash come entirely from SeosObjectBase; none of the parsed fields are compared.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    /**
     * Version of the SEOS file system applet.
     *
     * @return The version number of the file system applet if known. {@code null} if unavailable on the endpoint.
     */
    public String fileSystemAppletVersion() {
        return fileSystemVersion;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Version of the Java Card of the endpoint.
     *
     * @return Version of the Java Card if known. {@code null} if unknown.
     */
    public String javaCardVersion() {
        return javaCardVersion;
    }

    /**
     * Flags specifying the features supported by the SEOS.
     *
     * @return the SEOS option flags.
     */
    public String optionFlags() {
        return optionFlags;
    }

    /**
     * Remaining EEPROM memory available in the SEOS.
     *
     * @return size of the remaining persistent free memory. {@code null} if unavailable on the endpoint.
     */
    public  Integer remainingEpromSize() {
        return remainingEpromSize;
    }

    /**
     * Remaining transient storage space.
     *
     * @return size of the transient free memory. {@code null} if unavailable on the endpoint.
     */
    public Integer remainingTransientObjectSpace() {
        return remainingTransientSpace;
    }

    /**
     * Version of the SEOS.
     *
     * @return version number of the SEOS if known. {@code null} if unknown.
     */
    public String seosAppletVersion() {
        return seosVersion;
    }

    /**
     * Size of the SNMP buffer.
     *
     * @return size of the SNMP buffer if known. {@code null} if unknown.
     */
    public Integer snmpBufferSize() {
        return snmpBufferSize;
    }

    /**
     * SNMP engine ID.
     *
     * @return a copy of the SNMP engine ID.
     */
    public byte[] snmpEngineId() {
        return ArrayUtils.copy(engineId);
    }

    /**
     * Is the SNMP user active?
     *
     * @return whether the user is active.
     */
    public boolean snmpUserActive() {
        return userActive;
    }

    /**
     * SNMP user name.
     *
     * @return The user name used by SNMP.
     */
    public byte[] snmpUserName() {
        return ArrayUtils.copy(userName);
    }

    /**
     * Version of the Tools applet.
     *
     * @return version of the Tools applet if known. {@code null} if unknown.
     */
    public String toolsAppletVersion() {
        return toolsVersion;
    }

    /**
     * Parser for {@link EndpointParams}.
     */
    static class Parser implements TlvParser<EndpointParams> {

        @Override
        public boolean canParse(SeosTag tag, byte[] content) {
            return tag.equals(ENDPOINT_PARAM_TAG);
        }

        @Override
        public EndpointParams parse(SeosTag tag, byte[] content) {
            return new EndpointParams(content);
        }
    }

    /**
     * Unchecked marker thrown only by readBytes and readOctetString, which are called only inside
     * the constructor's try block, so it never escapes the constructor.
     */
    @SuppressWarnings("serial")
    private static class ParseFailure extends RuntimeException {}
}
