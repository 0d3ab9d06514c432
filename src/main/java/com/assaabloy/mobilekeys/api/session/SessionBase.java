/*
 * Two calls shared by every session type: close it, or ask whether it is open.
 */
package com.assaabloy.mobilekeys.api.session;

/**
 * A session on the secure element; it must be closed when done.
 */
public interface SessionBase {

    void close();

    boolean isSessionOpen();
}
