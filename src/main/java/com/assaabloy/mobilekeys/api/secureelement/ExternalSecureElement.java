/*
 * Specializes the secure element for an externally connected one: applets it creates are external
 * applets on the same connection, and card presented or removed listeners are passed to the
 * connection, which must be an ExternalSecureElementConnection or the casts throw
 * ClassCastException.
 */
package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.se.applet.seos.ExternalSecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.se.connection.external.ExternalSecureElementConnection;

/**
 * Class to represent an external secure element.
 */
public class ExternalSecureElement extends SecureElement {

    public ExternalSecureElement(SecureElementConnection connection, boolean appletInstalled) {
        super(connection, appletInstalled);
    }

    /**
     * The cast happens on each call, not at construction, so a wrong connection type only fails
     * here.
     */
    public void addExternalSecureElementListener(ExternalSecureElementListener listener) {
        ((ExternalSecureElementConnection)getConnection()).addExternalSecureElementListener(listener);
    }

    @Override
    public SecureElementApplet createApplet(boolean scheduleExpire) {
        return new ExternalSecureElementApplet(getConnection(), scheduleExpire);
    }

    public void removeExternalSecureElementListener(ExternalSecureElementListener listener) {
        ((ExternalSecureElementConnection)getConnection()).removeExternalSecureElementListener(listener);
    }

}
