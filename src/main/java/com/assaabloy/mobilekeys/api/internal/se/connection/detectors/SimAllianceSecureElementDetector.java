/*
 * Checks whether a SIM Alliance secure element can be reached, using either the embedded or the
 * non-embedded connection type chosen in the constructor. It connects, builds a SeosApplet over
 * the connection to test whether the applet is installed, and wraps the result in a single
 * SecureElement. Any failure is logged and yields an empty list, and the connection is
 * disconnected before returning in every case.
 */
package com.assaabloy.mobilekeys.api.internal.se.connection.detectors;

import android.content.Context;

import com.assaabloy.mobilekeys.api.detector.SecureElementDetector;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.se.applet.seos.SeosApplet;
import com.assaabloy.mobilekeys.api.internal.se.connection.simalliance.AbstractSimAllianceConnection;
import com.assaabloy.mobilekeys.api.internal.se.connection.simalliance.EmbeddedSimAllianceConnection;
import com.assaabloy.mobilekeys.api.internal.se.connection.simalliance.SimAllianceConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A secure element detector
 */
public class SimAllianceSecureElementDetector implements SecureElementDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimAllianceSecureElementDetector.class);

    private Context context;
    /**
     * If true, an EmbeddedSimAllianceConnection is used; if false, a SimAllianceConnection is
     * used.
     */
    private boolean embeddedSecureElement;

    public SimAllianceSecureElementDetector(Context context, boolean embeddedSecureElement) {
        this.context = context;
        this.embeddedSecureElement = embeddedSecureElement;
    }

    /**
     * Errors raised by disconnect are ignored so that cleanup never replaces the detector's
     * result. A null argument, left when construction itself failed, is skipped.
     */
    private void closeConnectionIfFound(AbstractSimAllianceConnection simAllianceConnection) {
        if (simAllianceConnection != null) {
            try {
                simAllianceConnection.disconnect();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The result has one element when the connection succeeds, and it is empty if any Throwable is
     * raised.
     */
    @Override
    public List<SecureElement> detectSecureElements() {

        LOGGER.debug("Detecting SE");
        AbstractSimAllianceConnection simAllianceConnection = null;
        try {
            if (!embeddedSecureElement) {
                simAllianceConnection = new SimAllianceConnection(context);
            } else {
                simAllianceConnection = new EmbeddedSimAllianceConnection(context);
            }
            simAllianceConnection.connect();
            // The false argument is passed through to SeosApplet as given; the applet is only used
            // here for its installation check.
            SecureElementApplet seosApplet = new SeosApplet(simAllianceConnection, false);
            return Arrays.asList(new SecureElement(simAllianceConnection, seosApplet.isInstalledOnSecureElement()));
        } catch (Throwable e) {
            LOGGER.warn("Exception while detecting Secure Element, message: " + e.getMessage());
            return Collections.emptyList();
        } finally {
            // This runs on success too, so the SecureElement in the result holds a connection that
            // has already been disconnected.
            closeConnectionIfFound(simAllianceConnection);
        }
    }
}
