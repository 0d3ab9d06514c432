package org.simalliance.openmobileapi;

import java.io.IOException;

/**
 * Stand-in for the Open Mobile API's session on a secure element (see SEService); only the members
 * called.
 */
public interface Session {

    boolean isClosed();

    Channel openBasicChannel(byte[] aid) throws IOException;

    Channel openLogicalChannel(byte[] aid) throws IOException;

    void close();
}
