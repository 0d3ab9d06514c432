/*
 * A Java Card applet that holds the Seos file system as an in-memory list of Adf objects. process
 * loads the file system on first use and answers GET RESPONSE from the pending buffer. It then
 * collects chained data, unwraps secure messaging, dispatches by CLA bit 7 and INS, and finally
 * wraps and sends the answer. The authentication state (session, authenticatedAdf,
 * authenticatedKeyRef, challenge) is shared by selection, permission checks and secure messaging.
 * It is dropped on applet selection, a wrong MAC, a new challenge or a DF change under a local
 * key. Every change is followed by save, which rewrites the whole image into the file-system
 * applet when one exists.
 */
package app.secure;

import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.seos.SeosConstants;
import com.assaabloy.seos.crypto.ChannelCrypto;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;
import com.assaabloy.seos.objects.AccessRuleSet;
import com.assaabloy.seos.objects.AdfChangedFlag;
import com.assaabloy.seos.objects.ApplicationManagement;
import com.assaabloy.seos.objects.AuthenticationInfo;
import com.assaabloy.seos.objects.Diversifier;
import com.assaabloy.seos.objects.EndpointParams;
import com.assaabloy.seos.objects.HotpSecret;
import com.assaabloy.seos.objects.Keyset;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.LastAccessedDisabledAdf;
import com.assaabloy.seos.objects.Metadata;
import com.assaabloy.seos.objects.PrivacyKeyset;
import com.assaabloy.seos.objects.SeosObject;
import com.assaabloy.seos.objects.SeosObjectReader;
import com.assaabloy.seos.objects.SeosTag;
import com.assaabloy.seos.secure.session.AuthenticationData;
import com.assaabloy.seos.secure.session.CryptoFactory;
import com.assaabloy.seos.secure.session.MacUtils;
import com.assaabloy.seos.secure.session.SecureSession;
import com.assaabloy.seos.secure.session.TagEntry;
import com.assaabloy.seos.secure.session.TagList;
import com.assaabloy.util.bytes.TlvWriter;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;

/**
 * The simulated Seos card that the software secure element installs at the Seos AID
 * ({@link SeosCardSimulator#installApplet}). It answers, card side, the commands that the Seos
 * library's host code sends: DF selection with the privacy response, GET CHALLENGE and mutual
 * authentication, secure messaging both ways (with command chaining and GET RESPONSE), get/put
 * object, list/enable/disable ADF, global enable/once/disable, application management, remove
 * application and file system reset. The card's cryptography is the library's own.
 * <p>
 * The file system is a run of application records (tag 61 with the objects of an application
 * management request), the GDF (empty OID) first; the OID's tag holds the state (06 enabled, D6
 * disabled, D1 enabled once). It lives in the buffer of the file-system applet through
 * {@link SharedCardService} when that applet is installed, else in this applet.
 */
public class SeosApplet extends Applet {

    private static final int APPLICATION_TAG = ApplicationManagement.AMR_TAG.tag();
    /**
     * OID_RELATIVE appears only as a request form in enableAdf and is never stored as a state.
     */
    private static final int OID_ENABLED = 0x06, OID_DISABLED = 0xD6, OID_ONE_USE = 0xD1, OID_RELATIVE = 0x0D;
    private static final int COUNTER_TAG = 0x02, OCTET_STRING = 0x04;
    private static final int CRYPTOGRAM = 0x85, STATUS_WORD = 0x99, MAC = 0x8E, ALGORITHM_INFO = 0xCD;
    private static final int AUTHENTICATION_TEMPLATE = 0x7C, CHALLENGE = 0x81, RESPONSE = 0x82;
    /**
     * The status word unwrap throws for a missing or wrong secure messaging MAC.
     */
    private static final short SW_SM_DATA_INCORRECT = 0x6988;
    private static final EncryptionAlgorithm ENCRYPTION = EncryptionAlgorithm.AES_128;
    private static final HashAlgorithm HASH = HashAlgorithm.SHA_256;
    /**
     * Written three times into the version block of the endpoint parameters.
     */
    private static final byte[] APPLET_VERSION = {0x10, 0x00};

    private final SecureRandom random = new SecureRandom();
    /**
     * A copy of the install data, which is empty when the applet is installed without parameters;
     * an empty array makes initializeFileSystem fall back to the default parameters.
     */
    private final byte[] installParameters;
    /**
     * Looked up on each load; it is null when no file-system applet is installed, and then save
     * does nothing and the state lives only in memory.
     */
    private SharedCardService fileSystemApplet;
    /** The applications; null until loaded, empty after a file system clear. */
    private List<Adf> adfs;

    /**
     * The DF chosen by the last selection: the GDF, an ADF, or null after applet selection. Most
     * commands require it to be set.
     */
    private Adf selected;
    private SecureSession session;
    private Adf authenticatedAdf;
    /**
     * Bit 7 set means a global (GDF) key; permission checks and beforeSelection both read it.
     */
    private byte authenticatedKeyRef;
    /**
     * Single-use: getChallenge sets it and mutualAuthentication clears it before any check, so a
     * failed attempt needs a new challenge.
     */
    private byte[] challenge;
    private byte challengeKeyRef;
    /**
     * Collects the data of chained commands (CLA bit 4 set) until the last block arrives.
     */
    private final ByteArrayOutputStream chainedData = new ByteArrayOutputStream();
    /**
     * The pending response bytes and how many of them have been sent; GET RESPONSE continues from
     * responseOffset.
     */
    private byte[] response = new byte[0];
    private int responseOffset;

    /** One application: its OID with the state tag, and its objects by tag. */
    private static final class Adf {
        /**
         * Starts as enabled; load overwrites it with the tag of the stored OID.
         */
        int state = OID_ENABLED;
        byte[] oid;
        /**
         * A TreeMap keeps the objects in tag order, so image() writes them in a stable order.
         */
        final Map<Integer, byte[]> objects = new TreeMap<>();

        Adf(byte[] oid) {
            this.oid = oid;
        }
    }

    private SeosApplet(byte[] installParameters) {
        this.installParameters = installParameters;
        register();
    }

    /**
     * The install data are the file system's initial parameters (the data of an initialize
     * command); without such parameters the library's default ones are used once no file system
     * is stored.
     */
    public static void install(byte[] bArray, short bOffset, byte bLength) {
        // bLength is a signed byte, so it is masked to make lengths from 128 to 255 copy
        // correctly; for example, (byte) 0x90 gives 144.
        new SeosApplet(Arrays.copyOfRange(bArray, bOffset, bOffset + (bLength & 0xFF)));
    }

    @Override
    public void process(APDU apdu) {
        // Loaded on the first APDU, a SELECT included; after that adfs is never null.
        if (adfs == null) {
            load();
        }
        if (selectingApplet()) {
            // Applet selection resets DF selection, authentication and any partial chain;
            // returning without output makes the card answer 9000.
            selected = null;
            dropAuthentication();
            chainedData.reset();
            return;
        }
        byte[] buffer = apdu.getBuffer();
        int cla = buffer[ISO7816.OFFSET_CLA] & 0xFF;
        int ins = buffer[ISO7816.OFFSET_INS] & 0xFF;
        int p1 = buffer[ISO7816.OFFSET_P1] & 0xFF;
        int p2 = buffer[ISO7816.OFFSET_P2] & 0xFF;
        // The original header is kept for the MAC check of secured commands.
        byte[] header = Arrays.copyOf(buffer, 4);
        short length = apdu.setIncomingAndReceive();
        byte[] data = Arrays.copyOfRange(buffer, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + length);
        // GET RESPONSE (INS C0) bypasses chaining and secure messaging and only sends more of the
        // pending response.
        if (ins == 0xC0) {
            sendNext(apdu);
            return;
        }
        chainedData.write(data, 0, data.length);
        // CLA bit 4 set means more chained blocks follow, so the card answers 9000 and waits for
        // the rest.
        if ((cla & 0x10) != 0) {
            return;
        }
        data = chainedData.toByteArray();
        chainedData.reset();
        // A command is secured when CLA has both bit 2 and bit 3 set, as in CLA 0C or 8C.
        boolean secured = (cla & 0x0C) == 0x0C;
        if (secured) {
            // The MAC is checked over a header with the chaining bit cleared and the secure
            // messaging bits set; for example, CLA 1C becomes 0C.
            header[0] = (byte) ((cla & ~0x10) | 0x0C);
            data = unwrap(header, data);
        }
        byte[] out = dispatch(cla & 0x80, ins, p1, p2, data);
        // The new answer replaces any part of an earlier response that was never fetched.
        response = secured ? wrap(out) : out;
        responseOffset = 0;
        sendNext(apdu);
    }

    private byte[] dispatch(int proprietary, int ins, int p1, int p2, byte[] data) {
        // The switch key is CLA bit 7 in the high byte plus INS: CLA 80 with INS A5 gives 0x80A5,
        // and CLA 0C with INS CB gives 0x00CB.
        switch ((proprietary << 8) | ins) {
            case 0x80A5:
                // P1 04 selects an ADF by OID, with P2 as the privacy key reference; any other P1
                // selects the GDF, with a response only for P1 07.
                return p1 == 0x04 ? selectAdf(data, true, (byte) p2) : selectGdf(p1 == 0x07);
            case 0x8015:
                if (p1 == 0x04) {
                    return selectAdf(data, false, (byte) 0);
                }
                // After the check, P1 01 lists ADFs, P1 02 enables or disables them (P2 00
                // enables), and any other P1 sets the contactless mode. The required permission is
                // GET for listing and PUT for everything else.
                requireAdministration(p1 == 0x01 ? AccessRuleSet.AccessType.GET : AccessRuleSet.AccessType.PUT,
                        SeosConstants.INS_CORE_ADMINISTRATION_PERMISSION_TAG.tag());
                return p1 == 0x01 ? listAdfs((p2 & 1) != 0, (p2 & 2) != 0, data)
                        : p1 == 0x02 ? enableAdf(data, p2 == 0x00) : setContactless(p2);
            case 0x0087:
                // The data's first two bytes (template tag and short length) are skipped. An inner
                // tag 81 asks for a challenge; any other tag is taken as the host's cryptogram.
                return tlvs(data, 2, data.length).get(0)[0] == CHALLENGE
                        ? getChallenge((byte) p2) : mutualAuthentication((byte) p2, data);
            case 0x00CB:
                return getObject(data);
            case 0x00DB:
                return putObject(data);
            case 0x0041:
                requireAdministration(AccessRuleSet.AccessType.PUT, SeosConstants.ADD_REMOVE_ADF_PERMISSION_TAG.tag());
                return manageApplication(data);
            case 0x00ED:
                requireAdministration(AccessRuleSet.AccessType.PUT, SeosConstants.ADD_REMOVE_ADF_PERMISSION_TAG.tag());
                return removeApplication(data);
            case 0x80E6:
                // P1 01 clears the file system; any other P1 initializes it with the command data
                // as parameters.
                return p1 == 0x01 ? clearFileSystem() : initializeFileSystem(data);
            default:
                // Unknown CLA/INS pairs answer 6D00.
                ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
                return null;
        }
    }

    // ---- selection and authentication

    private Adf gdf() {
        // The GDF is always first in adfs; the list is empty only after a clear.
        return adfs.isEmpty() ? null : adfs.get(0);
    }

    /** A local key's channel ends when another DF is selected, except from the GDF (as the host does). */
    private void beforeSelection() {
        // A session from local key ref 01 is dropped when the next selection is made while an ADF
        // is selected; a session from global key ref 81 survives.
        if (session != null && (authenticatedKeyRef & 0x80) == 0 && selected != gdf()) {
            dropAuthentication();
        }
    }

    private void dropAuthentication() {
        session = null;
        authenticatedAdf = null;
        challenge = null;
    }

    private byte[] selectGdf(boolean withResponse) {
        beforeSelection();
        // Answers 6A82 when no GDF exists, for example after a clear.
        selected = require(gdf(), ISO7816.SW_FILE_NOT_FOUND);
        return withResponse ? selectionResponse(selected, null) : new byte[0];
    }

    /**
     * Selects the first listed ADF there is. The privacy selection of a reader is refused while
     * contactless is off, and for a disabled ADF, which is noted as the last failed selection; a
     * one-time enable ends with it. Its answer is encrypted under the ADF's privacy keyset when the
     * key reference names one.
     */
    private byte[] selectAdf(byte[] data, boolean privacy, byte keyRef) {
        beforeSelection();
        Adf gdf = require(gdf(), ISO7816.SW_FILE_NOT_FOUND);
        // The GDF's state acts as the contactless switch; when it is disabled, every privacy
        // selection is refused outright.
        if (privacy && gdf.state == OID_DISABLED) {
            ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
        }
        // Each TLV in the data is one candidate OID, tried in order; unknown OIDs and the GDF's
        // empty OID are skipped.
        for (int[] oid : tlvs(data, 0, data.length)) {
            Adf adf = find(Arrays.copyOfRange(data, oid[1], oid[1] + oid[2]));
            if (adf == null || adf == gdf) {
                continue;
            }
            if (privacy && adf.state == OID_DISABLED) {
                // Records the refused ADF's OID, with its state tag, in place of the previous one.
                gdf.objects.put(LastAccessedDisabledAdf.LAST_ACCESSED_DISABLED_ADF_TAG.tag(), oidTlv(adf));
                save();
                continue;
            }
            // One-use mode is used up by the first successful privacy selection, after which
            // contactless is off.
            if (privacy && gdf.state == OID_ONE_USE) {
                gdf.state = OID_DISABLED;
                save();
            }
            selected = adf;
            // A key reference that names no privacy keyset, or a selection that is not a privacy
            // one, gives a plain answer.
            SeosObject privacyKeyset = privacy ? keyset(adf, keyRef) : null;
            return selectionResponse(adf, privacyKeyset instanceof PrivacyKeyset ? (PrivacyKeyset) privacyKeyset : null);
        }
        ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
        return null;
    }

    /** Algorithm info (CD), then the OID and diversifier, plain or as IV ‖ cryptogram (85) with a MAC (8E). */
    private byte[] selectionResponse(Adf adf, PrivacyKeyset privacyKeyset) {
        // The algorithm ids stay in clear text even in the encrypted form.
        byte[] algorithms = tlv(ALGORITHM_INFO, new byte[]{ENCRYPTION.algorithmId(), HASH.algorithmId()});
        byte[] diversifier = adf.objects.get(Diversifier.DIVERSIFIER_TAG.tag());
        byte[] result = ByteUtils.join(oidTlv(adf), tlv(Diversifier.DIVERSIFIER_TAG.tag(), diversifier == null ? new byte[0] : diversifier));
        if (privacyKeyset == null) {
            return ByteUtils.join(algorithms, result);
        }
        byte[] iv = randomBytes(ENCRYPTION.blockSize());
        ChannelCrypto crypto = CryptoFactory.privacyCrypto(ENCRYPTION, privacyKeyset.getEncryptionKey(), privacyKeyset.getMacKey(), iv);
        // ISO padding always adds at least one byte: both a 20-byte and a 16-byte result pad to 32
        // bytes, with 80 followed by zeros.
        byte[] padded = Arrays.copyOf(result, (result.length / ENCRYPTION.blockSize() + 1) * ENCRYPTION.blockSize());
        padded[result.length] = (byte) 0x80;
        byte[] body = ByteUtils.join(algorithms, tlv(CRYPTOGRAM, ByteUtils.join(iv, crypto.encrypt(padded))));
        // The MAC covers the algorithm info and the cryptogram TLV, and is trimmed to the Seos
        // size.
        return ByteUtils.join(body, tlv(MAC, MacUtils.trimMacToSeosSize(crypto.calculateMac(body))));
    }

    private byte[] getChallenge(byte keyRef) {
        Keyset keyset = authenticationKeyset(keyRef);
        // A disabled key answers 6982 before any state changes.
        if (keyset.getKeyFlags().isKeyDisabled()) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        // Asking for a challenge ends any current session.
        dropAuthentication();
        challenge = randomBytes(8);
        challengeKeyRef = keyRef;
        return authenticationTemplate(CHALLENGE, challenge);
    }

    /**
     * Checks the host's cryptogram (R.IFD ‖ R.ICC ‖ K.IFD) under the keyset, answers R.ICC ‖ R.IFD ‖
     * K.ICC and opens the session the library derives from them.
     */
    private byte[] mutualAuthentication(byte keyRef, byte[] data) {
        byte[] expected = challenge;
        challenge = null;
        // The key reference must be the one the challenge was issued for; otherwise the card
        // answers 6985.
        if (expected == null || keyRef != challengeKeyRef) {
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        }
        int flagSize = authenticationKeyset(keyRef).getKeyFlags().getFlagSize();
        // The raw keyset value holds the key flags, then a 16-byte encryption key, then a 16-byte
        // MAC key; flagSize gives the offset of the first key.
        byte[] keys = ((keyRef & 0x80) != 0 ? gdf() : selected).objects.get(KeysetId.fromKeyRef(keyRef).seosTag().tag());
        ChannelCrypto crypto = CryptoFactory.authenticationCrypto(ENCRYPTION,
                Arrays.copyOfRange(keys, flagSize, flagSize + 16), Arrays.copyOfRange(keys, flagSize + 16, flagSize + 32),
                new byte[ENCRYPTION.blockSize()]);
        int[] template = tlvs(data, 2, data.length).get(0);
        // The last 8 bytes of the template value are the MAC; everything before them is the
        // cryptogram.
        byte[] cryptogram = Arrays.copyOfRange(data, template[1], template[1] + template[2] - 8);
        byte[] mac = Arrays.copyOfRange(data, template[1] + template[2] - 8, template[1] + template[2]);
        if (!Arrays.equals(MacUtils.trimMacToSeosSize(crypto.calculateMac(cryptogram)), mac)) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        byte[] plain = crypto.decrypt(cryptogram);
        byte[] randomIfd = Arrays.copyOfRange(plain, 0, 8);
        // Bytes 8 to 15 must equal this card's challenge; bytes 0 to 7 are the host's random and
        // bytes 16 to 31 the host's key part.
        if (!Arrays.equals(Arrays.copyOfRange(plain, 8, 16), expected)) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        byte[] keyIcc = randomBytes(16);
        // The answer reverses the host's order: card random, host random, then the card's key
        // part.
        byte[] answer = crypto.encrypt(ByteUtils.join(expected, randomIfd, keyIcc));
        session = CryptoFactory.sessionCrypto((keyRef & 0x80) != 0, ENCRYPTION, HASH,
                new AuthenticationData(randomIfd, expected, Arrays.copyOfRange(plain, 16, 32), keyIcc));
        authenticatedKeyRef = keyRef;
        authenticatedAdf = (keyRef & 0x80) != 0 ? gdf() : selected;
        // An authentication made while the GDF is selected is not recorded.
        if (selected != gdf()) {
            noteAuthentication();
        }
        return authenticationTemplate(RESPONSE, ByteUtils.join(answer, MacUtils.trimMacToSeosSize(crypto.calculateMac(answer))));
    }

    /** Last authentication info (FF40) in the GDF: the authenticated ADF's OID and a counter. */
    private void noteAuthentication() {
        Map<Integer, byte[]> objects = gdf().objects;
        byte[] info = objects.get(AuthenticationInfo.AUTHENTICATION_INFO_TAG.tag());
        // The counter is the last 4 bytes (big-endian) of the stored info and starts from 0, so
        // the first record holds 1.
        int count = info == null ? 0 : ByteBuffer.wrap(info, info.length - 4, 4).getInt();
        objects.put(AuthenticationInfo.AUTHENTICATION_INFO_TAG.tag(),
                ByteUtils.join(oidTlv(selected), tlv(COUNTER_TAG, ByteBuffer.allocate(4).putInt(count + 1).array())));
        save();
    }

    private static byte[] authenticationTemplate(int tag, byte[] content) {
        return tlv(AUTHENTICATION_TEMPLATE, tlv(tag, content));
    }

    /** A global key reference (bit 7) names a GDF keyset, a local one a keyset of the selected DF. */
    private SeosObject keyset(Adf adf, byte keyRef) {
        // Looks only in the given adf; choosing between the GDF and the selected DF is left to the
        // caller.
        byte[] keyset = adf.objects.get(KeysetId.fromKeyRef(keyRef).seosTag().tag());
        return keyset == null ? null : readObject(KeysetId.fromKeyRef(keyRef).seosTag().tag(), keyset);
    }

    private Keyset authenticationKeyset(byte keyRef) {
        Adf adf = require((keyRef & 0x80) != 0 ? gdf() : selected, ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        SeosObject keyset = keyset(adf, keyRef);
        // Anything that is not a Keyset, null included, answers 6A83.
        if (!(keyset instanceof Keyset)) {
            ISOException.throwIt(ISO7816.SW_RECORD_NOT_FOUND);
        }
        return (Keyset) keyset;
    }

    // ---- secure messaging

    /** Checks the command MAC (8E) and decrypts the cryptogram (85); a wrong MAC ends the session. */
    private byte[] unwrap(byte[] header, byte[] data) {
        // A secured command without a session answers 6982.
        require(session, ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        TagList tags = TagList.parseFromBytes(data);
        TagEntry mac = tags.getDataTag(TagList.TagType.MAC);
        // The MAC covers the header and every tag except the MAC tag itself.
        if (mac == null || !Arrays.equals(session.computeMac(header, tags.toByteArrayExcludeMac()), mac.getData())) {
            dropAuthentication();
            ISOException.throwIt(SW_SM_DATA_INCORRECT);
        }
        TagEntry cryptogram = tags.getDataTag(TagList.TagType.CRYPTOGRAM);
        // A command that carries only a MAC has no data.
        return cryptogram == null ? new byte[0] : session.decrypt(cryptogram.getData());
    }

    private byte[] wrap(byte[] out) {
        // The response tags are a cryptogram (85) only when there is data, then the status word
        // (99) with 9000, then a MAC (8E) over both.
        byte[] tags = ByteUtils.join(out.length > 0 ? tlv(CRYPTOGRAM, session.encrypt(out)) : new byte[0],
                tlv(STATUS_WORD, new byte[]{(byte) 0x90, 0x00}));
        return ByteUtils.join(tags, tlv(MAC, session.computeMac(null, tags)));
    }

    /** Sends up to 256 bytes of the response; 61xx tells what GET RESPONSE may still fetch. */
    private void sendNext(APDU apdu) {
        // A 300-byte response sends 256 bytes with 612C; GET RESPONSE then sends the last 44 with
        // 9000. 6100 stands for 256 or more bytes still pending.
        int count = Math.min(response.length - responseOffset, 256);
        if (count > 0) {
            // An empty response sends nothing and leaves a bare status word.
            apdu.setOutgoing();
            apdu.setOutgoingLength((short) count);
            apdu.sendBytesLong(response, (short) responseOffset, (short) count);
        }
        responseOffset += count;
        int remaining = response.length - responseOffset;
        if (remaining > 0) {
            ISOException.throwIt((short) (0x6100 | Math.min(remaining, 256) & 0xFF));
        }
    }

    // ---- objects

    /**
     * GET DATA of the tag under 5C (or of the object under 4D). The endpoint parameters, the last
     * authentication info and the last failed selection are the card's, HOTP answers the HMAC of
     * its counter, and keysets are never read out.
     */
    private byte[] getObject(byte[] data) {
        Adf adf = require(selected, ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        int[] wrapper = tlvs(data, 0, data.length).get(0);
        // Under 5C the tag is read directly; otherwise the tag is that of the first object inside
        // the 4D wrapper's value.
        int tag = wrapper[0] == 0x5C ? readTag(data, wrapper[1]) : tlvs(data, wrapper[1], data.length).get(0)[0];
        // Permission is checked before any value is read, so a refused GET never advances the HOTP
        // counter.
        requirePermission(adf, AccessRuleSet.AccessType.GET, tag);
        byte[] value = adf.objects.get(tag);
        if (tag == EndpointParams.ENDPOINT_PARAM_TAG.tag()) {
            // Built from the parameters on every read and never read from adf.objects.
            value = endpointParameters();
        } else if (tag == AuthenticationInfo.AUTHENTICATION_INFO_TAG.tag() || tag == LastAccessedDisabledAdf.LAST_ACCESSED_DISABLED_ADF_TAG.tag()) {
            // Read from the GDF whichever DF is selected. An absent value answers empty data, or a
            // zero counter in the case of the authentication info.
            value = gdf().objects.get(tag);
            value = value != null ? value : tag == LastAccessedDisabledAdf.LAST_ACCESSED_DISABLED_ADF_TAG.tag() ? new byte[0] : tlv(COUNTER_TAG, new byte[4]);
        } else if (tag == HotpSecret.HOTP_TAG.tag() && value != null) {
            value = hotp(adf, value);
        } else if (KeysetId.isKeysetTag(new SeosTag(tag))) {
            // Keysets always answer 6982, even when an access rule would permit the read.
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        // An absent object answers empty data rather than an error.
        return value == null ? new byte[0] : tlv(tag, value);
    }

    /** HMAC-SHA1 of the 8-byte counter under the secret (RFC 4226); the counter then moves on. */
    private byte[] hotp(Adf adf, byte[] counterAndSecret) {
        HMac hmac = new HMac(new SHA1Digest());
        // The stored value is an 8-byte big-endian counter followed by the secret.
        hmac.init(new KeyParameter(counterAndSecret, 8, counterAndSecret.length - 8));
        hmac.update(counterAndSecret, 0, 8);
        byte[] hash = new byte[hmac.getMacSize()];
        hmac.doFinal(hash, 0);
        // The counter is incremented in place after hashing: a counter of 5 is hashed, then stored
        // as 6.
        ByteBuffer.wrap(counterAndSecret).putLong(ByteBuffer.wrap(counterAndSecret).getLong() + 1);
        adf.objects.put(HotpSecret.HOTP_TAG.tag(), counterAndSecret);
        save();
        return hash;
    }

    /** PUT DATA of one object (tag, length, value); a user data object marks its ADF changed. */
    private byte[] putObject(byte[] data) {
        Adf adf = require(selected, ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        int[] object = tlvs(data, 0, data.length).get(0);
        requirePermission(adf, AccessRuleSet.AccessType.PUT, object[0]);
        // Only the first TLV in the data is used, and it replaces any object with the same tag.
        adf.objects.put(object[0], Arrays.copyOfRange(data, object[1], object[1] + object[2]));
        // In an ADF, a tag outside the Seos reserved range sets the changed flag to FF, which
        // listAdfs can filter on.
        if (adf != gdf() && !new SeosTag(object[0]).isInSeosReservedRange()) {
            adf.objects.put(AdfChangedFlag.ADF_CHANGED_FLAG.tag(), new byte[]{(byte) 0xFF});
        }
        save();
        return new byte[0];
    }

    /**
     * EndpointParams (FF44) from the file system's parameters: SNMP engine ID, user name, whether
     * the user is active (keys given), then versions and sizes.
     */
    private byte[] endpointParameters() {
        byte[] parameters = gdf().objects.get(EndpointParams.ENDPOINT_PARAM_TAG.tag());
        // snmpUser answers 6A80 when either field is not an octet string.
        int[][] user = snmpUser(parameters);
        int[] engineId = user[0], userName = user[1];
        // The user counts as active when at least 32 bytes follow the user name and the 00 after
        // it.
        boolean userActive = parameters.length - (userName[1] + userName[2] + 1) >= 32;
        // Without a file-system applet, the allocation is reported as Short.MAX_VALUE.
        int allocated = fileSystemApplet != null ? fileSystemApplet.getLength() : Short.MAX_VALUE;
        // Space used is the length of the current image; free space is the allocation minus that.
        int top = image().length;
        // The block is 22 bytes: three applet versions (6), the Java Card version (2), a zero int
        // (4), allocated (2), used (2), the parameters' first two bytes (2), free (2) and
        // transient memory (2).
        byte[] versions = ByteBuffer.allocate(22).put(APPLET_VERSION).put(APPLET_VERSION).put(APPLET_VERSION)
                .putShort(JCSystem.getVersion()).putInt(0).putShort((short) allocated).putShort((short) top)
                .put(parameters, 0, 2).putShort((short) (allocated - top))
                .putShort(JCSystem.getAvailableMemory(JCSystem.MEMORY_TYPE_TRANSIENT_DESELECT)).array();
        // The copy runs from two bytes before the engine ID's value (its tag and short length) to
        // the end of the user name.
        return ByteUtils.join(Arrays.copyOfRange(parameters, engineId[1] - 2, userName[1] + userName[2]),
                tlv(OCTET_STRING, new byte[]{(byte) (userActive ? 0x81 : 0x00)}), tlv(OCTET_STRING, versions));
    }

    /**
     * The SNMP engine ID and user name (DER octet strings) in the initialize command's data, which
     * reads: SNMP buffer size (2), FS applet AID (length, AID), 00, engine ID, user name, 00, keys (raw,
     * so only the two octet strings, of short length, are read as TLVs).
     */
    private static int[][] snmpUser(byte[] parameters) {
        // Skips the buffer size (2), the AID length byte (1), the AID and the 00 (1), so an 8-byte
        // AID puts the engine ID at offset 12.
        int start = 4 + parameters[2];
        // Only a short-form length is read: the bound is the tag, the length byte and that many
        // value bytes.
        int[] engineId = tlvs(parameters, start, start + 2 + parameters[start + 1]).get(0);
        int next = engineId[1] + engineId[2];
        int[] userName = tlvs(parameters, next, next + 2 + parameters[next + 1]).get(0);
        if (engineId[0] != OCTET_STRING || userName[0] != OCTET_STRING) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        return new int[][]{engineId, userName};
    }

    // ---- administration (in the GDF)

    private byte[] listAdfs(boolean withMetadata, boolean onlyChanged, byte[] selector) {
        // The selector's first two bytes (tag and length) are skipped; the rest is an OID prefix,
        // and an empty prefix matches every ADF.
        byte[] prefix = Arrays.copyOfRange(selector, 2, selector.length);
        TlvWriter out = new TlvWriter();
        // Index 0 is the GDF, which is never listed.
        for (Adf adf : adfs.subList(1, adfs.size())) {
            byte[] changed = adf.objects.get(AdfChangedFlag.ADF_CHANGED_FLAG.tag());
            // P2 bit 1 limits the list to ADFs whose changed flag is present and non-zero.
            if (startsWith(adf.oid, prefix) && (!onlyChanged || changed != null && changed[0] != 0)) {
                out.write(oidTlv(adf));
                byte[] metadata = adf.objects.get(Metadata.METADATA_TAG.tag());
                if (withMetadata && metadata != null) {
                    out.write(tlv(Metadata.METADATA_TAG.tag(), metadata));
                }
            }
        }
        return out.toByteArray();
    }

    /** Enables or disables the ADF of a full OID (06), or every ADF under a relative one (0D). */
    private byte[] enableAdf(byte[] data, boolean enable) {
        byte[] oid = Arrays.copyOfRange(data, 2, data.length);
        boolean found = false;
        for (Adf adf : adfs.subList(1, adfs.size())) {
            // data[0] picks the match: tag 0D compares as a prefix, and any other tag as the full
            // OID.
            if (data[0] == OID_RELATIVE ? startsWith(adf.oid, oid) : Arrays.equals(adf.oid, oid)) {
                adf.state = enable ? OID_ENABLED : OID_DISABLED;
                found = true;
            }
        }
        // Answers 6A82 when nothing matched; this serves only as a non-null marker.
        require(found ? this : null, ISO7816.SW_FILE_NOT_FOUND);
        save();
        return new byte[0];
    }

    /** Contactless selection on (P2 00), on for one selection (01) or off (02): the GDF's state. */
    private byte[] setContactless(int mode) {
        // Any P2 other than 00 or 01 turns contactless off.
        gdf().state = mode == 0x00 ? OID_ENABLED : mode == 0x01 ? OID_ONE_USE : OID_DISABLED;
        save();
        return new byte[0];
    }

    /** Creates the ADF of the request's OID (or adds to it) with the request's objects. */
    private byte[] manageApplication(byte[] data) {
        int[] request = tlvs(data, 0, data.length).get(0);
        Adf adf = null;
        // The first object is the OID; later objects go into that ADF and replace objects with the
        // same tag, while an existing ADF keeps its other objects and its state.
        for (int[] object : tlvs(data, request[1], request[1] + request[2])) {
            byte[] value = Arrays.copyOfRange(data, object[1], object[1] + object[2]);
            if (adf == null) {
                adf = find(value);
                if (adf == null) {
                    adf = new Adf(value);
                    adfs.add(adf);
                }
            } else {
                adf.objects.put(object[0], value);
            }
        }
        save();
        return new byte[0];
    }

    private byte[] removeApplication(byte[] data) {
        Adf adf = find(Arrays.copyOfRange(data, 2, data.length));
        // The GDF's empty OID cannot be removed; it answers 6A82, as an unknown OID does.
        require(adf != gdf() ? adf : null, ISO7816.SW_FILE_NOT_FOUND);
        adfs.remove(adf);
        save();
        return new byte[0];
    }

    private byte[] clearFileSystem() {
        // An empty list leaves no GDF, so selections answer 6A82 until an initialize command.
        adfs.clear();
        selected = null;
        dropAuthentication();
        save();
        return new byte[0];
    }

    /**
     * A new GDF holding the parameters of the initialize command as its endpoint parameters; a command
     * without parameters takes the library's default ones, as the install does.
     */
    private byte[] initializeFileSystem(byte[] parameters) {
        parameters = parameters.length == 0 ? SeosConstants.getDefaultInitFilesystemParams() : parameters;
        // Called only to validate the parameters, so bad ones throw before the file system is
        // replaced.
        snmpUser(parameters);
        Adf gdf = new Adf(new byte[0]);
        gdf.objects.put(EndpointParams.ENDPOINT_PARAM_TAG.tag(), parameters);
        // Every ADF is dropped, and the new GDF starts enabled with only the endpoint parameters.
        adfs.clear();
        adfs.add(gdf);
        save();
        return new byte[0];
    }

    private void requireAdministration(AccessRuleSet.AccessType type, int tag) {
        // Administration needs the GDF itself to be selected; otherwise the card answers 6985.
        requirePermission(require(selected == gdf() ? selected : null, ISO7816.SW_CONDITIONS_NOT_SATISFIED), type, tag);
    }

    /**
     * An access rule for the tag lets in what it lists (always, or a key that authenticated this
     * session); without one, a DF that holds a mandatory (not optional) authentication keyset asks
     * for authentication.
     */
    private void requirePermission(Adf adf, AccessRuleSet.AccessType type, int tag) {
        // A global key counts for every DF; a local key counts only for the DF it authenticated
        // in.
        boolean authenticated = session != null && (authenticatedAdf == adf || (authenticatedKeyRef & 0x80) != 0);
        // Access rules are stored under the access type's own tag among the DF's objects.
        byte[] rules = adf.objects.get(type.seosTag().tag());
        for (int[] rule : rules == null ? new ArrayList<int[]>() : tlvs(rules, 0, rules.length)) {
            if (rule[0] == tag) {
                for (int i = rule[1]; i < rule[1] + rule[2]; i++) {
                    // A rule byte from A0 to A3 always allows access. Any other rule byte must
                    // equal the authenticated key reference with bits 5 and 6 ignored.
                    if ((rules[i] & 0xFC) == 0xA0 || authenticated && (rules[i] & 0x9F) == (authenticatedKeyRef & 0x9F)) {
                        return;
                    }
                }
                // A rule for the tag that admits nothing refuses at once; the keyset check below
                // applies only to tags that have no rule.
                ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
            }
        }
        for (Map.Entry<Integer, byte[]> object : adf.objects.entrySet()) {
            // Without authentication, any non-optional keyset in the DF blocks access.
            if (!authenticated && KeysetId.isKeysetTag(new SeosTag(object.getKey()))) {
                SeosObject keyset = readObject(object.getKey(), object.getValue());
                if (keyset instanceof Keyset && !((Keyset) keyset).getKeyFlags().isOptional()) {
                    ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
                }
            }
        }
    }

    // ---- file system storage

    /**
     * Reads the stored file system, from the file-system applet when there is one; with none
     * stored, it starts from the install parameters, or the default ones when those are none.
     */
    private void load() {
        // Null when no applet sits at the file-system AID or it shares no interface.
        fileSystemApplet = (SharedCardService) JCSystem.getAppletShareableInterfaceObject(JCSystem.lookupAID(
                SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length), (byte) 0);
        adfs = new ArrayList<>();
        // The counter gives the length of the stored image; 0 means nothing is stored.
        byte[] image = new byte[fileSystemApplet != null ? fileSystemApplet.getCounter() : 0];
        if (image.length > 0) {
            fileSystemApplet.writeChunk((short) 0, image, (short) 0, (short) image.length);
            for (int[] record : tlvs(image, 0, image.length)) {
                Adf adf = null;
                for (int[] object : tlvs(image, record[1], record[1] + record[2])) {
                    byte[] value = Arrays.copyOfRange(image, object[1], object[1] + object[2]);
                    if (adf == null) {
                        adf = new Adf(value);
                        // The first object of each record is the OID, and its tag is the stored
                        // state.
                        adf.state = object[0];
                        adfs.add(adf);
                    } else {
                        adf.objects.put(object[0], value);
                    }
                }
            }
            return;
        }
        // Install parameters that fail validation fall back to the library's defaults; empty ones
        // already fall back inside initializeFileSystem.
        try {
            initializeFileSystem(installParameters);
        } catch (RuntimeException noParameters) {
            initializeFileSystem(SeosConstants.getDefaultInitFilesystemParams());
        }
    }

    private byte[] image() {
        TlvWriter image = new TlvWriter();
        for (Adf adf : adfs) {
            TlvWriter record = new TlvWriter().write(oidTlv(adf));
            for (Map.Entry<Integer, byte[]> object : adf.objects.entrySet()) {
                record.write(tlv(object.getKey(), object.getValue()));
            }
            image.write(tlv(APPLICATION_TAG, record.toByteArray()));
        }
        return image.toByteArray();
    }

    private void save() {
        if (fileSystemApplet != null) {
            byte[] image = image();
            // The whole image is rewritten from offset 0 on every save, and then the length is set
            // to the image size.
            fileSystemApplet.appendData(image, (short) 0, (short) 0, (short) image.length);
            fileSystemApplet.setLength((short) image.length);
        }
    }

    // ---- helpers

    private Adf find(byte[] oid) {
        for (Adf adf : adfs) {
            if (Arrays.equals(adf.oid, oid)) {
                return adf;
            }
        }
        return null;
    }

    private static byte[] oidTlv(Adf adf) {
        // The state is written as the OID's tag, which is how load recovers it.
        return tlv(adf.state, adf.oid);
    }

    private static boolean startsWith(byte[] oid, byte[] prefix) {
        // An empty prefix matches every OID.
        return oid.length >= prefix.length && Arrays.equals(Arrays.copyOf(oid, prefix.length), prefix);
    }

    /**
     * Throws the status word for null and otherwise returns the value, so checks can be made
     * inline.
     */
    private static <T> T require(T value, short statusWord) {
        if (value == null) {
            ISOException.throwIt(statusWord);
        }
        return value;
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static SeosObject readObject(int tag, byte[] value) {
        try {
            // The value is wrapped in its tag again because the reader parses a full TLV.
            return new SeosObjectReader(tlv(tag, value)).readObject();
        } catch (IOException e) {
            // An object that cannot be parsed answers 6984.
            ISOException.throwIt(ISO7816.SW_DATA_INVALID);
            return null;
        }
    }

    private static byte[] tlv(int tag, byte[] value) {
        return new TlvWriter().write(new SeosTag(tag).toBytes()).writeLength(value.length).write(value).toByteArray();
    }

    private static int readTag(byte[] buffer, int offset) {
        int tag = buffer[offset] & 0xFF;
        // A tag is two bytes when its low five bits are all set, so FF 40 reads as 0xFF40;
        // otherwise it is one byte.
        return (tag & 0x1F) == 0x1F ? (tag << 8) | (buffer[offset + 1] & 0xFF) : tag;
    }

    /** The BER-TLV objects in buffer[offset, end): {tag, value offset, value length} each. */
    private static List<int[]> tlvs(byte[] buffer, int offset, int end) {
        List<int[]> objects = new ArrayList<>();
        while (offset < end) {
            int tag = readTag(buffer, offset);
            // A tag above 0xFF took two bytes.
            offset += tag > 0xFF ? 2 : 1;
            int length = buffer[offset++] & 0xFF;
            // A length byte over 0x80 gives the count of length bytes that follow, so 81 05 means
            // 5 and 82 01 00 means 256.
            if (length > 0x80) {
                int count = length & 0x7F;
                for (length = 0; count > 0; count--) {
                    length = (length << 8) | (buffer[offset++] & 0xFF);
                }
            }
            objects.add(new int[]{tag, offset, length});
            offset += length;
        }
        return objects;
    }
}
