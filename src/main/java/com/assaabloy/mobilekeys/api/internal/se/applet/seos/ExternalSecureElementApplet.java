/*
 * Applet variant whose openSeosSession returns an ExternalCardSession for the Seos applet AID on
 * the inherited connection. Unlike SeosApplet's version, it neither selects the AID nor checks for
 * open sessions first. It also reports that no API password is needed and that the applet is
 * installed.
 */
package com.assaabloy.mobilekeys.api.internal.se.applet.seos;

import com.assaabloy.mobilekeys.api.internal.se.SecureElementError;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.AuthenticationToken;
import com.assaabloy.mobilekeys.api.session.SeosSession;
import com.assaabloy.seos.SeosConstants;

import java.io.IOException;

public class ExternalSecureElementApplet extends SeosApplet {

    public ExternalSecureElementApplet(
            SecureElementConnection secureElementInterface,
            boolean avoidChaining) {

        super(secureElementInterface, avoidChaining);
    }

    @Override
    public boolean isApiPasswordRequired() {

        return false;
    }

    @Override
    public boolean isInstalledOnSecureElement() {

        return true;
    }

    @Override
    public synchronized SeosSession openSeosSession(AuthenticationToken authToken) {

        try {
            ExternalCardSession session = new ExternalCardSession(
                secureElementConnection(), SeosConstants.getSeosAppletAid());

            return session;
        } catch (IOException e) {
            // An IOException from building the session is reported as a connect failure.
            throw new SecureElementException(
                    SecureElementError.SECURE_ELEMENT_CONNECT_FAILED);
        }
    }
}
