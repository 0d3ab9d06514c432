package examples;

import android.nfc.Tag;

import com.assaabloy.seos.SeosConstants;
import com.licel.jcardsim.base.Simulator;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.simalliance.openmobileapi.ChipReader;
import org.simalliance.openmobileapi.SEService;

import stubs.examples.NfcCard;

import app.secure.SeosApplet;
import javacard.framework.AID;

/**
 * Runs each example under Robolectric, the device here; each prints its results. The device has a
 * SIM holding the Seos applet (on jcardsim). A SIM's applet takes every command in the proprietary
 * class, as the key library sends them to a SIM: it hands the interindustry ones (get and put data,
 * authentication, application management, get response) to the Seos applet in their own class.
 */
@RunWith(RobolectricTestRunner.class)
public class Examples {

    private static final String INTERINDUSTRY = "CB DB 87 41 ED C0";
    private static boolean simInserted;

    @Before
    public void insertSim() {
        if (!simInserted) {
            Simulator chip = seosChip();
            SEService.addReader(new ChipReader("SIM1", command -> {
                byte[] interindustry = command.clone();
                if (INTERINDUSTRY.indexOf(String.format("%02X", command[1])) >= 0) {
                    interindustry[0] &= 0x7F;
                }
                return chip.transmitCommand(interindustry);
            }));
            simInserted = true;
        }
    }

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
        Tag tag = NfcCard.present(seosChip()::transmitCommand);
        Executors.newSingleThreadScheduledExecutor().schedule(() -> {
            NfcCard.remove();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }, 500, TimeUnit.MILLISECONDS);
        ExternalCardExample.run(tag);
    }

    @Test
    public void sim() throws Exception {
        SimExample.run(RuntimeEnvironment.getApplication());
    }
}
