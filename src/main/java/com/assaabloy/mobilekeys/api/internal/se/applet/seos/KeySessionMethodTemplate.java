/*
 * Wraps one call on a SeosKeySession: execute refuses to run once the session is closed
 * (API_SESSION_CLOSED), then delegates to executeSessionCommand and maps a SeosException to
 * SECURE_ELEMENT_ERROR.
 */
package com.assaabloy.mobilekeys.api.internal.se.applet.seos;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.seos.SeosException;

abstract class KeySessionMethodTemplate<T> {

    private final SeosKeySession session;

    KeySessionMethodTemplate(SeosKeySession session) {
        this.session = session;
    }

    public T execute() throws MobileKeysException {

        if (!session.isSessionOpen()) {
            throw new MobileKeysException(MobileKeysErrorCode.API_SESSION_CLOSED);
        }

        try {
            return executeSessionCommand();
        } catch (SeosException e) {
            throw new MobileKeysException(MobileKeysErrorCode.SECURE_ELEMENT_ERROR, e);
        }
    }

    /**
     * Subclasses put the actual card command here; it runs only after the open check.
     */
    protected abstract T executeSessionCommand() throws MobileKeysException;
}
