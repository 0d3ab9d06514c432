/*
 * Registers one named reader on the static SEService registry and runs two detectors over it, one
 * built with false and one with true, to pin which of them claims the reader.
 */
package com.assaabloy.mobilekeys.api.internal.se.connection.detectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.assaabloy.mobilekeys.api.SecureElementType;
import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.simalliance.openmobileapi.ChipReader;
import org.simalliance.openmobileapi.SEService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimAllianceSecureElementDetectorTest {

    /** An embedded secure element's reader ("eSE…") is no SIM; the embedded detector takes it. */
    @Test
    public void readersAreTakenByName() {
        // The reader replies to every command with the same two bytes, which is enough for the
        // detector's applet check to report the applet installed.
        SEService.addReader(new ChipReader("eSE1", command -> new byte[]{(byte) 0x90, 0x00}));
        // With the flag false, the same registered reader yields an empty list.
        assertTrue(new SimAllianceSecureElementDetector(RuntimeEnvironment.getApplication(), false).detectSecureElements().isEmpty());
        List<SecureElement> embedded = new SimAllianceSecureElementDetector(RuntimeEnvironment.getApplication(), true).detectSecureElements();
        assertEquals(1, embedded.size());
        assertEquals(SecureElementType.EMBEDDED, embedded.get(0).getType());
        assertTrue(embedded.get(0).isAppletInstalled());
    }
}
