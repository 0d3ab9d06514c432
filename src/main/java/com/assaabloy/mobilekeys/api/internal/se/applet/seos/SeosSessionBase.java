/*
 * Holds the applet and APDU session shared by Seos sessions and tracks whether the session is
 * open. Closing clears the flag, closes the APDU session and then tells the applet that the key
 * session has ended.
 */
package com.assaabloy.mobilekeys.api.internal.se.applet.seos;

import com.assaabloy.seos.apdu.Session2;
import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.session.SessionBase;

/**
 * Base class for Seos sessions
 */
abstract class SeosSessionBase implements SessionBase {

    private final SeosApplet applet;
    private final Session2 session;
    /**
     * This starts as true in the constructor and is only set to false by close; the object never
     * reopens.
     */
    private boolean open;

    public SeosSessionBase(SeosApplet applet, Session2 session) {
        this.open = true;
        this.applet = applet;
        this.session = session;
    }

    SeosApplet applet() {
        return applet;
    }

    @Override
    public void close() {
        // The flag is cleared first, so verifySessionIsOpen fails even if the later close calls
        // throw.
        open = false;
        session().close();
        applet.onKeySessionClosed();
    }

    @Override
    public boolean isSessionOpen() {
        return open;
    }

    protected Session2 session() {
        return session;
    }

    /**
     * Call this at the start of an operation to reject use after close with API_SESSION_CLOSED.
     */
    void verifySessionIsOpen() throws MobileKeysException {
        if (!isSessionOpen()) {
            throw new MobileKeysException(MobileKeysErrorCode.API_SESSION_CLOSED);
        }
    }
}
