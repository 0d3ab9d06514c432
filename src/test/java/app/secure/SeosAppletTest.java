/*
 * Before each test, installs SeosApplet in a jcardsim Simulator and issues one key by sending an
 * application management command in a GDF session. Tests then open host sessions over an in-memory
 * ApduConnection. They select either the GDF, with no privacy key, or the key's ADF, with privacy
 * keys and mutual authentication. They assert on status words, returned objects and thrown
 * SessionExceptions. JUnit builds a new instance for each test, so every test starts with its own
 * simulator holding only the freshly issued key.
 */
package app.secure;

import com.assaabloy.a.a.commands.SeosCommand;
import com.assaabloy.a.a.commands.SeosCommands;
import com.assaabloy.a.a.commands.TaggedField;
import com.assaabloy.a.a.keys.AuthenticationKey;
import com.assaabloy.a.a.keys.DisabledPrivacyKey;
import com.assaabloy.a.a.keys.MasterAuthenticationKey;
import com.assaabloy.a.a.keys.NullPrivacyKey;
import com.assaabloy.a.a.keys.PinAuthenticationKey;
import com.assaabloy.a.a.keys.PrivacyKey;
import com.assaabloy.a.a.keys.StaticPrivacyKey;
import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.apdu.StatusWord;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.SeosConstants;
import com.assaabloy.seos.apdu.ApduConnection;
import com.assaabloy.seos.apdu.Selection;
import com.assaabloy.seos.apdu.SeosSessionFactory;
import com.assaabloy.seos.apdu.Session2;
import com.assaabloy.seos.apdu.SessionException;
import com.assaabloy.seos.apdu.SessionParams;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;
import com.assaabloy.seos.crypto.KeyDiversifier;
import com.assaabloy.seos.crypto.SessionKeys;
import com.assaabloy.seos.objects.AccessRuleSet;
import com.assaabloy.seos.objects.AuthenticationInfo;
import com.assaabloy.seos.objects.AuthenticationKey.AuthenticationKeyBuilder;
import com.assaabloy.seos.objects.CredentialMetadata;
import com.assaabloy.seos.objects.DataReferenceQualifier;
import com.assaabloy.seos.objects.Diversifier;
import com.assaabloy.seos.objects.EndpointParams;
import com.assaabloy.seos.objects.HotpSecret;
import com.assaabloy.seos.objects.Keyset;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.Metadata;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.Permission;
import com.assaabloy.seos.objects.PinKeyset;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.seos.objects.SeosTag;
import com.assaabloy.seos.objects.TlvDataObject;
import com.assaabloy.util.bytes.TlvWriter;
import com.licel.jcardsim.base.Simulator;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.Map;

import javacard.framework.AID;

import static org.junit.Assert.*;

/** The Seos applet on a plain jcardsim simulator, driven by the library's host sessions and commands. */
public class SeosAppletTest {

    /**
     * keyIssueRequest derives the issued keyset from this key. reader passes it as the
     * authentication master, and a reader given any other master fails authentication.
     */
    private static final byte[] MASTER = HexUtils.toBytes("000102030405060708090A0B0C0D0E0F");
    /**
     * Written into the key as its privacy encryption key and paired with PRIVACY_MAC by reader.
     * Swapping the two makes the selection fail.
     */
    private static final byte[] PRIVACY_ENC = HexUtils.toBytes("101112131415161718191A1B1C1D1E1F");
    private static final byte[] PRIVACY_MAC = HexUtils.toBytes("202122232425262728292A2B2C2D2E2F");
    /**
     * OID of the one key the tests issue. It names the ADF that reader selects and the key that
     * listAdf results are looked up by.
     */
    private static final Oid KEY = new Oid(HexUtils.toBytes("2B0601040181E4380102"));
    private static final Diversifier DIVERSIFIER = new Diversifier(HexUtils.toBytes("0102030405060708"));
    /**
     * Compared with what listAdf returns, so it is the same object that keyIssueRequest writes
     * into the request.
     */
    static final Metadata METADATA = new Metadata(new CredentialMetadata.MetadataBuilder(CredentialMetadata.MetadataLayout.SEOS_TSM).withLabel("room:101").build());
    /**
     * Tag under which the chaining test stores its 300-byte object. No access rule opens it.
     */
    private static final SeosTag DATA_TAG = new SeosTag(0x53);

    /**
     * A new simulator comes with each test instance. The connection below forwards every APDU to
     * it and wraps the reply.
     */
    private final Simulator simulator = new Simulator();
    private final ApduConnection connection = new ApduConnection() {
        /** jcardsim's short APDU buffer holds 260 bytes, so a full 255-byte chunk goes without its Le. */
        @Override
        public ApduResponse send(ApduCommand request) {
            return new ApduResponse(simulator.transmitCommand(request.getData().length == 255 ? request.toBytesIgnoreLe() : request.toBytes()));
        }

        @Override
        public boolean requiresSelectAid() {
            return true;
        }
    };

    /** The application management request that issues the key: privacy and authentication keysets, rules, metadata, HOTP. */
    static byte[] keyIssueRequest() {
        // Derives the encryption and MAC keys for KEY_1 from MASTER using the key's OID and
        // diversifier with AES-128 and SHA-256. reader authenticates against this keyset with
        // localMaster(KEY_1, MASTER).
        SessionKeys keys = new KeyDiversifier(KeysetId.KEY_1, KEY, DIVERSIFIER, EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256).deriveFromMasterKey(MASTER);
        // Allowed over contact and contactless. withOptional(false) makes the keyset mandatory,
        // which is why the unauthenticated read in the chaining test is refused.
        Keyset keyset = new Keyset(KeysetId.KEY_1, new AuthenticationKeyBuilder().withContact(true).withContactless(true).withOptional(false).build(),
                keys.encryptionKey(), keys.macKey());
        keyset.writtenTo(KEY, DIVERSIFIER, EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, 0);
        AccessRuleSet getRules = new AccessRuleSet(AccessRuleSet.AccessType.GET);
        // Only the HOTP secret gets an always-access GET rule. That rule is what lets the HOTP
        // test read codes with privacy disabled and no authentication.
        getRules.setPermissionsForTag(HotpSecret.HOTP_TAG, Collections.<DataReferenceQualifier>singletonList(Permission.ALWAYS_ACCESS));
        // The HOTP secret starts at counter 0, so the first two reads in the HOTP test return the
        // codes for counters 0 and 1.
        byte[] objects = ByteUtils.join(KEY.tlvEncode(), DIVERSIFIER.tlvEncode(), HexUtils.toBytes("DF303101"), PRIVACY_ENC, PRIVACY_MAC, new byte[16],
                keyset.tlvEncode(), getRules.tlvEncode(), METADATA.tlvEncode(), new HotpSecret(0, "12345678901234567890".getBytes()).tlvEncode());
        // Wraps all objects under tag 0x61 with a length written in two bytes.
        return new TlvWriter().write((byte) 0x61).writeLength(objects.length, 2).write(objects).toByteArray();
    }

    /** Installs the applet and issues the key. */
    @Before
    public void installAndIssueKey() throws Exception {
        // Registers SeosApplet under an AID made of the first 10 bytes of getSeosAppletAid.
        simulator.installApplet(new AID(SeosConstants.getSeosAppletAid(), (short) 0, (byte) 10), SeosApplet.class);
        final byte[] request = keyIssueRequest();
        // The key is issued over a GDF session with NullPrivacyKey and no authentication. Only the
        // status word is checked, since parseResponse ignores the body.
        assertSuccess(open(Selection.selectGdf(), new NullPrivacyKey(), null).execute(new SeosCommand<Void>() {
            @Override
            public ApduCommand createCommand(SelectionResult selectionResult) {
                ApduCommand command = ApduCommandFactory.amrCommand();
                command.setData(request);
                return command;
            }

            @Override
            public Void parseResponse(byte[] response) {
                return null;
            }

            @Override
            public boolean supportsSecureMessaging() {
                return true;
            }
        }).statusWord());
    }

    /**
     * Adds an authentication keyset only when one is given, so passing null gives a session with
     * privacy selection alone. Each call opens a new session on the same connection, and a card
     * refusal surfaces as SessionException.
     */
    private Session2 open(Selection selection, PrivacyKey privacyKey, AuthenticationKey authenticationKey) throws SessionException {
        SessionParams.SessionParamsBuilder builder = new SessionParams.SessionParamsBuilder().setSelection(selection).setPrivacyKeyset(privacyKey);
        if (authenticationKey != null) {
            builder.setAuthenticationKeyset(authenticationKey);
        }
        return new SeosSessionFactory(connection).establishSession(builder.build());
    }

    /** A reader's session on the key: privacy selection and mutual authentication. */
    private Session2 reader(byte[] privacyEncryptionKey, byte[] master) throws SessionException {
        // The privacy key KEY_0 pairs the given encryption key with PRIVACY_MAC, and
        // authentication uses keyset KEY_1 with the given master. PRIVACY_ENC with MASTER is the
        // pair that works, and the refusal tests swap in other values.
        return open(Selection.selectAdf(KEY), new StaticPrivacyKey(KeysetId.KEY_0, privacyEncryptionKey, PRIVACY_MAC),
                MasterAuthenticationKey.localMaster(KeysetId.KEY_1, master));
    }

    /**
     * A fresh GDF session with no privacy key and no authentication. Tests open another one after
     * each change so every check starts from a new selection.
     */
    private Session2 gdf() throws SessionException {
        return open(Selection.selectGdf(), new NullPrivacyKey(), null);
    }

    private static void assertSuccess(StatusWord statusWord) {
        assertEquals(StatusWord.NO_ERROR, statusWord);
    }

    /**
     * Passes only when the attempt throws exactly the given class, since a subclass fails the
     * assertEquals. fail throws AssertionError, which is an Error and not an Exception, so the
     * catch does not swallow a "card accepted" failure.
     */
    private static void assertRefused(Class<? extends Exception> failure, ThrowingRunnable attempt) {
        try {
            attempt.run();
            fail("card accepted");
        } catch (Exception e) {
            assertEquals(failure, e.getClass());
        }
    }

    /**
     * Unlike Runnable, its run may throw checked exceptions, so lambdas that open sessions fit it.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void privacySelectionAndMutualAuthenticationOpenASecureSessionThenEndpointAndKeysAreRead() throws Exception {
        Session2 reader = reader(PRIVACY_ENC, MASTER);
        // The privacy selection landed on the issued key and returned the diversifier it was
        // issued with.
        assertEquals(KEY, reader.selectionResult().selectedAdf());
        assertEquals(DIVERSIFIER, reader.selectionResult().diversifier());
        // The HOTP secret read back is the 20-byte secret that was issued.
        assertEquals(20, reader.execute(SeosCommands.getSeosObject(TaggedField.SEOS_HOTP)).responseData().seosData().length);
        reader.close();

        Session2 gdf = gdf();
        EndpointParams endpoint = gdf.execute(SeosCommands.getSeosObject(TaggedField.ENDPOINT_PARAMETERS)).responseData();
        assertFalse(endpoint.snmpUserActive());
        assertEquals("1.0.0", endpoint.seosAppletVersion());
        assertEquals(Integer.valueOf(0x1F40), endpoint.snmpBufferSize());
        Map<Oid, Metadata> keys = gdf.execute(SeosCommands.listAdf(true, false)).responseData();
        assertEquals(METADATA, keys.get(KEY));
        // The card remembers the reader session above: KEY is the last one authenticated, and the
        // counter is 1 because only that one authentication happened since install.
        AuthenticationInfo lastUsed = gdf.execute(SeosCommands.getSeosObject(TaggedField.LAST_AUTHENTICATION_INFO)).responseData();
        assertEquals(KEY, lastUsed.lastAuthenticatedOid());
        assertEquals(1, lastUsed.authenticationCounter());
    }

    @Test
    public void hotpFollowsRfc4226WithoutAuthentication() throws Exception {
        Session2 session = gdf();
        // reSelect moves the open GDF session to the key's ADF with privacy disabled and no
        // authentication keyset. Only the always-access rule lets the reads below succeed.
        session.reSelect(new SessionParams.SessionParamsBuilder().setSelection(Selection.extendedSelectAdf(KEY))
                .setPrivacyKeyset(new DisabledPrivacyKey(KeysetId.KEY_0)).build());
        // Each read advances the card's counter, so the second read yields the next code. Both are
        // formatted to 6 digits.
        assertEquals("755224", session.execute(SeosCommands.getSeosObject(TaggedField.SEOS_HOTP)).responseData().format(6));
        assertEquals("287082", session.execute(SeosCommands.getSeosObject(TaggedField.SEOS_HOTP)).responseData().format(6));
    }

    @Test
    public void dataIsPutAndGotUnderSecureMessagingWithChainingAndMarksTheKeyChanged() throws Exception {
        // 300 bytes will not fit in one 255-byte command, so both the put and the get need
        // chaining. The non-zero last byte makes a lost or zeroed tail fail the comparison.
        byte[] data = new byte[300];
        data[299] = 7;
        Session2 reader = reader(PRIVACY_ENC, MASTER);
        assertSuccess(reader.execute(SeosCommands.putSeosObject(new TlvDataObject(DATA_TAG, data))).statusWord());
        assertArrayEquals(data, reader.execute(SeosCommands.getSeosObject(TaggedField.dataObject(DATA_TAG))).responseData().seosData());
        reader.close();

        Session2 gdf = gdf();
        // After the put, the listAdf call with its second flag set lists KEY. That is how the test
        // sees the key marked as changed.
        assertTrue(gdf.execute(SeosCommands.listAdf(false, true)).responseData().containsKey(KEY));
        gdf.reSelect(new SessionParams.SessionParamsBuilder().setSelection(Selection.extendedSelectAdf(KEY))
                .setPrivacyKeyset(new DisabledPrivacyKey(KeysetId.KEY_0)).build());
        // the key's mandatory keyset guards what no rule opens
        assertEquals(StatusWord.SECURITY_STATUS_NOT_SATISFIED, gdf.execute(SeosCommands.getSeosObject(TaggedField.dataObject(DATA_TAG))).statusWord());
    }

    @Test
    public void keysAndContactlessAreEnabledAndDisabled() throws Exception {
        Session2 gdf = gdf();
        assertSuccess(gdf.execute(SeosCommands.enableDisableAdf(KEY, false)).statusWord());
        // Only one key is issued, so the first entry in the listing is KEY.
        assertEquals(Oid.OidState.DISABLED, gdf.execute(SeosCommands.listAdf(false, false)).responseData().keySet().iterator().next().oidState());
        assertSuccess(gdf.execute(SeosCommands.enableDisableAdf(KEY, true)).statusWord());
        assertEquals(Oid.OidState.ENABLED, gdf.execute(SeosCommands.listAdf(false, false)).responseData().keySet().iterator().next().oidState());

        // With ADF selection disabled globally, a fresh GDF session reports the selected ADF's
        // state as DISABLED.
        assertSuccess(gdf.execute(SeosCommands.globalEnableDisableAdfSelection(Oid.OidState.DISABLED)).statusWord());
        assertEquals(Oid.OidState.DISABLED, gdf().selectionResult().selectedAdf().oidState());
        assertSuccess(gdf.execute(SeosCommands.globalEnableDisableAdfSelection(Oid.OidState.ENABLED_ONE_USE)).statusWord());
        // Uses up the single selection that ENABLED_ONE_USE allows. The session is not kept,
        // because getting here without an exception is the check.
        reader(PRIVACY_ENC, MASTER);
        assertEquals(Oid.OidState.DISABLED, gdf().selectionResult().selectedAdf().oidState());
        assertSuccess(gdf.execute(SeosCommands.globalEnableDisableAdfSelection(Oid.OidState.ENABLED)).statusWord());
        assertEquals(Oid.OidState.ENABLED, gdf().selectionResult().selectedAdf().oidState());
    }

    @Test
    public void cardRefusalsReachTheHost() throws Exception {
        // wrong privacy keys (the MAC key not the card's): the selection's MAC fails; wrong master key: authentication fails
        assertRefused(SessionException.class, () -> open(Selection.selectAdf(KEY),
                new StaticPrivacyKey(KeysetId.KEY_0, PRIVACY_MAC, PRIVACY_ENC), MasterAuthenticationKey.localMaster(KeysetId.KEY_1, MASTER)));
        assertRefused(SessionException.class, () -> reader(PRIVACY_ENC, PRIVACY_MAC));

        // a disabled key is not selected and is noted as the last failed selection
        gdf().execute(SeosCommands.enableDisableAdf(KEY, false));
        assertRefused(SessionException.class, () -> reader(PRIVACY_ENC, MASTER));
        assertEquals(KEY, gdf().execute(SeosCommands.getSeosObject(TaggedField.LAST_ACCESSED_DISABLED_ADF)).responseData().lastAccessedDisabledOid());
        // Re-enabled so that the contactless check below fails for its own reason and not because
        // the key is still off.
        gdf().execute(SeosCommands.enableDisableAdf(KEY, true));

        // contactless off: no key is selected
        gdf().execute(SeosCommands.globalEnableDisableAdfSelection(Oid.OidState.DISABLED));
        assertRefused(SessionException.class, () -> reader(PRIVACY_ENC, MASTER));

        // a mandatory PIN keyset in the GDF asks for the password before the endpoint is read
        assertSuccess(gdf().execute(SeosCommands.putSeosObject(new PinKeyset(KeysetId.KEY_1,
                new AuthenticationKeyBuilder().withContact(true).withContactless(false).withOptionalSecureMessaging().withOptional(false).build(),
                "1234".toCharArray()))).statusWord());
        assertEquals(StatusWord.SECURITY_STATUS_NOT_SATISFIED, gdf().execute(SeosCommands.getSeosObject(TaggedField.ENDPOINT_PARAMETERS)).statusWord());
        // Selects the GDF with privacy disabled, authenticates with the global PIN for KEY_1 under
        // an empty OID, and turns secure messaging off, which the keyset's optional secure
        // messaging allows. GDF selection still works while ADF selection remains globally
        // disabled.
        Session2 withPassword = new SeosSessionFactory(connection).establishSession(new SessionParams.SessionParamsBuilder()
                .setSelection(Selection.selectGdf()).setPrivacyKeyset(new DisabledPrivacyKey(KeysetId.KEY_0))
                .setAuthenticationKeyset(PinAuthenticationKey.globalPin(KeysetId.KEY_1, "1234".toCharArray(), new Oid(new byte[0])))
                .disableSecureMessaging().build());
        // Only the presence of response data is checked, showing that the PIN opens what the
        // mandatory keyset closed.
        assertTrue(withPassword.execute(SeosCommands.getSeosObject(TaggedField.ENDPOINT_PARAMETERS)).hasResponseData());
    }
}
