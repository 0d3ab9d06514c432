/*
 * Runs readback for each mobile key the secure element reports as changed.
 * triggerReadbackForChangedKeys opens a Seos session only to read the changed-key list and the
 * endpoint id. It closes that session and then passes both values to readbackForChangedKeys, which
 * runs one ReadbackSession per key that has a readback URL. Calls are serialized on the handler
 * instance.
 */
package com.assaabloy.mobilekeys.api.internal.readback;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.session.SeosSession;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadbackHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReadbackHandler.class);

    private final SecureElementApplet secureElementApplet;

    public ReadbackHandler(SecureElementApplet secureElementApplet) {
        this.secureElementApplet = secureElementApplet;
    }

    /**
     * Keys are handled one at a time. A failure on one key, including a non-numeric endpoint id
     * rejected by Long.parseLong, is logged with that key's OID, and the loop continues.
     */
    private void readbackForChangedKeys(String endpointId, List<MobileKey> changedKeys) {
        for (MobileKey changedKey : changedKeys) {
            try {
                String readbackForMobileKey = changedKey.getReadbackURL();
                // A null or empty readback URL skips the key with no network or applet traffic.
                if (readbackForMobileKey != null && readbackForMobileKey.length() > 0) {
                    ReadbackSession readbackSession = new ReadbackSession(secureElementApplet,
                            Long.parseLong(endpointId), changedKey.getExternalId(),
                            changedKey.getIdentifier().value());
                    readbackSession.run(readbackForMobileKey);
                }
            } catch (final Exception e) {
                LOGGER.warn("Readback failed for OID: " + changedKey.getIdentifier().value(), e);
            }
        }
    }

    public synchronized void triggerReadbackForChangedKeys() {
        SeosSession seosSession = null;
        List<MobileKey> changedKeys = Collections.emptyList();
        String endpointId;
        try {
            // A null authentication token is passed. Any failure while opening or querying is
            // logged, and nothing is read back.
            seosSession = secureElementApplet.openSeosSession(null);
            changedKeys = seosSession.listChangedMobileKeys();
            endpointId = seosSession.getEndpointInfo().getEndpointId();
        } catch (Exception e) {
            LOGGER.warn("Readback failed", e);
            return;
        } finally {
            // The Seos session is closed on both success and failure before any ReadbackSession
            // opens its own basic session.
            if (seosSession != null) {
                seosSession.close();
            }
        }
        readbackForChangedKeys(endpointId, changedKeys);
    }
}
