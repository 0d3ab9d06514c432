/*
 * Holds a non-null connection to a secure element and a flag, fixed at construction, saying
 * whether the applet is installed. Name and type are read live from the connection, and
 * createApplet wraps that same connection in a Seos applet unless a subclass overrides it.
 */
package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.mobilekeys.api.SecureElementType;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.se.applet.seos.SeosApplet;

/**
 * The class to represent an open connection to a secure element.
 */
public class SecureElement {

    private SecureElementConnection connection;
    private boolean appletInstalled;

    /**
     * Rejects a null connection up front so the getters never dereference null.
     */
    public SecureElement(SecureElementConnection connection, boolean appletInstalled) {
        if (connection == null) {
            throw new IllegalArgumentException("Connection must not be null");
        }
        this.connection = connection;
        this.appletInstalled = appletInstalled;
    }

    public SecureElementApplet createApplet(boolean scheduleExpire) {
        return new SeosApplet(connection, scheduleExpire);
    }

    public SecureElementConnection getConnection() {
        return connection;
    }

    public String getName() {
        return connection.getName();
    }

    public SecureElementType getType() {
        return connection.getSecureElementType();
    }

    public boolean isAppletInstalled() {
        return appletInstalled;
    }

}
