/*
 * JUnit tests that run each example under Robolectric on a simulated device. device() runs before
 * every test and turns on the BLE and HCE features. Once per JVM, guarded by the static
 * simInserted flag, it also adds a SIM reader backed by a jcardsim chip that holds the Seos
 * applet. Tests that wait for library callbacks do the work on another thread, while the test
 * thread drains the main looper in a polling loop.
 */
package examples;

import android.content.pm.PackageManager;
import android.nfc.Tag;

import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.SeosConstants;
import com.licel.jcardsim.base.Simulator;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.simalliance.openmobileapi.ChipReader;
import org.simalliance.openmobileapi.SEService;

import stubs.examples.NfcCard;
import stubs.examples.NfcReader;

import app.secure.SeosApplet;
import javacard.framework.AID;

/**
 * Runs each example under Robolectric, the device here; each prints its results. The device has BLE,
 * NFC card emulation and a SIM holding the Seos applet (on jcardsim). A SIM's applet takes every command in the proprietary
 * class, as the key library sends them to a SIM: it hands the interindustry ones (get and put data,
 * authentication, application management, get response) to the Seos applet in their own class.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // uninstall, last, leaves the SIM personalised: its removal is the operator's part
public class Examples {

    /**
     * A list of two-digit hex INS codes. A command whose INS appears here has bit 7 of its CLA
     * cleared before it reaches the chip; for example, CLA 80 with INS CB becomes CLA 00.
     */
    private static final String INTERINDUSTRY = "CB DB 87 41 ED C0";
    /**
     * Static so that the SIM reader is added once for all tests, since JUnit creates a new
     * Examples instance for each test.
     */
    private static boolean simInserted;

    @Before
    public void device() {
        ShadowPackageManager device = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Set before every test, because Robolectric resets the package manager's state between
        // tests.
        device.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device.setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        if (!simInserted) {
            Simulator chip = seosChip();
            SEService.addReader(new ChipReader("SIM1", command -> {
                // The command is cloned so the caller's array keeps its original class byte.
                byte[] interindustry = command.clone();
                if (INTERINDUSTRY.indexOf(String.format("%02X", command[1])) >= 0) {
                    interindustry[0] &= 0x7F;
                }
                return chip.transmitCommand(interindustry);
            }));
            simInserted = true;
        }
    }

    /**
     * Returns a fresh simulator with only the Seos applet at the Seos AID. The SIM and the
     * external card each get their own, so their file systems are separate.
     */
    static Simulator seosChip() {
        byte[] aid = SeosConstants.getSeosAppletAid();
        Simulator chip = new Simulator();
        chip.installApplet(new AID(aid, (short) 0, (byte) aid.length), SeosApplet.class);
        return chip;
    }

    @Test
    public void eligibility() throws Exception {
        EligibilityExample.run(RuntimeEnvironment.getApplication());
    }

    /**
     * A Seos card (its own chip) is held to the phone and taken away after half a second; the device's
     * clock then moves on past the library's next check for removal.
     */
    @Test
    @Config(shadows = NfcCard.class)
    public void externalCard() throws Exception {
        // The card answers through its own chip's transmitCommand, which is separate from the
        // SIM's chip.
        Tag tag = NfcCard.present(seosChip()::transmitCommand);
        Executors.newSingleThreadScheduledExecutor().schedule(() -> {
            NfcCard.remove();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }, 500, TimeUnit.MILLISECONDS);
        ExternalCardExample.run(tag);
    }

    /**
     * A door's reader selects the key by a soft Seos AID, then the Seos global ADF (a key session's
     * selection), and the phone is taken away.
     */
    @Test
    public void hce() throws Exception {
        HceExample.DoorKeyService service = Robolectric.setupService(HceExample.DoorKeyService.class);
        NfcReader reader = new NfcReader(RuntimeEnvironment.getApplication(), service);
        System.out.println("reader: select of another AID " + HexUtils.toHex(reader.transceive(HexUtils.toBytes("00A4040007A000000003101000"))));
        System.out.println("reader: select " + HexUtils.toHex(reader.transceive(HexUtils.toBytes("00A404000BA00000044000060100010100"))));
        System.out.println("reader: select global ADF " + HexUtils.toHex(reader.transceive(ApduCommandFactory.selectGlobalAdfCommand().toBytes())));
        reader.takePhoneAway();
        // the session closes in the background and reports back on the main thread
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void sim() throws Exception {
        SimExample.run(RuntimeEnvironment.getApplication());
    }

    /** The example runs off the main thread, which meanwhile hands on the library's callbacks. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS server (the key server stand-in) can't take Conscrypt as its first provider
    public void uninstall() throws Exception {
        // run blocks on latches that main-thread callbacks release, so it runs here while the test
        // thread keeps draining the looper.
        Future<?> example = Executors.newSingleThreadExecutor().submit(() -> {
            UninstallExample.run(RuntimeEnvironment.getApplication());
            return null;
        });
        while (!example.isDone()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Rethrows any exception from run, wrapped in ExecutionException, so that the test fails.
        example.get();
    }
}
