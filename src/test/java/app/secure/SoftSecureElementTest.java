/*
 * Builds a software secure element over a card simulator, and before each test issues a key to it
 * with an application management command. The tests then check through the key library's sessions
 * that endpoint info, key labels and one-time passwords read back, and that a second element built
 * over the same store still sees the key. They also check that contactless, key activation and the
 * API password can be switched. The store subclass keeps the last written image in one field, and
 * every element built over it loads from that field, so state carries across elements within one
 * test instance.
 */
package app.secure;

import android.app.Application;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.apdu.StatusWord;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.session.ApduSession;
import com.assaabloy.mobilekeys.api.session.MobileKeySession;
import com.assaabloy.mobilekeys.api.session.SeosSession;
import com.assaabloy.seos.SeosConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.*;

/** The key library's sessions on the software secure element, as the app's MobileKeys builds it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoftSecureElementTest {

    /**
     * Stores the file system in memory: SecureKeyStore's preference names are hidden strings that
     * read empty here, so its entries overwrite each other.
     */
    private final SecureKeyStore store = new SecureKeyStore(RuntimeEnvironment.getApplication()) {
        // Holds only the latest payload. The size argument is ignored because the whole array is
        // kept.
        private byte[] image;

        @Override
        public void writeChunk(byte[] payload, short size) {
            image = payload;
        }

        @Override
        public SecureBlob loadKeyMaterial() {
            // Before any write this is a blob with null bytes and length 0, which an element
            // treats as an empty file system.
            return new SecureBlob(image, image == null ? 0 : (short) image.length, null);
        }
    };
    /**
     * JUnit makes a new instance per test, so each test starts from a fresh element and store, and
     * issueKey then runs on it.
     */
    private SecureElementApplet applet = softSecureElement();

    private SecureElementApplet softSecureElement() {
        // The same store goes to both the connection and the element, so calling this again over
        // it starts from whatever the previous element wrote.
        return new MobileSecureElement(new ApduConnection(new SeosCardSimulator(new KeyBlockProvider()), store), store).createApplet(false);
    }

    /** The key is issued with the application management request a key server sends. */
    @Before
    public void issueKey() {
        // A basic session on the applet's AID. The global ADF is selected before the management
        // request is sent.
        ApduSession session = applet.openBasicSession(SeosConstants.getSeosAppletAid());
        session.send(ApduCommandFactory.selectGlobalAdfCommand());
        ApduCommand request = ApduCommandFactory.amrCommand();
        request.setData(SeosAppletTest.keyIssueRequest());
        // The comparison goes through StatusWord.equals, which matches SW1 and SW2 against 9000.
        assertEquals(StatusWord.NO_ERROR, session.send(request).status());
        session.close();
    }

    @Test
    public void endpointKeysHotpAndDataAreRead() throws Exception {
        SeosSession session = applet.openSeosSession(null);
        // Issuing a key through the management command leaves the endpoint unpersonalized.
        assertFalse(session.getEndpointInfo().isPersonalized());
        MobileKey key = session.listMobileKeys().get(0);
        assertEquals("room:101", key.getLabel());
        MobileKeySession keySession = session.openMobileKeySession(key.getIdentifier());
        // The six-digit value is fixed by the key data the request issued.
        assertEquals("755224", keySession.getHotp(6));
        keySession.close();
        session.close();

        // a new soft secure element starts from the stored file system
        applet = softSecureElement();
        // The replacement element is built over the same in-memory store, so the label it lists
        // comes from the image the first element wrote.
        assertEquals("room:101", applet.openSeosSession(null).listMobileKeys().get(0).getLabel());
    }

    @Test
    public void aStoreMadeFromTheContextAloneLoadsWritesAndFlushes() {
        // Uses the real store with only the context, not the in-memory subclass. Before any write
        // it loads no key bytes, and the write and flush must complete without throwing.
        SecureKeyStore plain = new SecureKeyStore(RuntimeEnvironment.getApplication());
        assertFalse(plain.loadKeyMaterial().hasKeyBytes());
        plain.writeChunk(new byte[]{1, 2, 3}, (short) 3);
        plain.flush();
        // the simulator's card key is random, not all zeros
        assertFalse(Arrays.equals(new byte[CipherStore.BLOCK_SIZE], new KeyBlockProvider().getKey()));
    }

    @Test
    public void contactlessKeysAndPasswordAreSwitched() throws Exception {
        SeosSession session = applet.openSeosSession(null);
        // Each switch acts through one SEOS session, and the key is re-listed to see its
        // activation state.
        session.deactivateContactless();
        assertFalse(session.isContactlessActive());
        MobileKey key = session.listMobileKeys().get(0);
        session.deactivateMobileKey(key.getIdentifier());
        assertFalse(session.listMobileKeys().get(0).isActivated());
        session.enablePassword("1234");
        session.close();
        // The password set in the closed session is reported by the applet itself afterwards.
        assertTrue(applet.isApiPasswordRequired());
    }
}
