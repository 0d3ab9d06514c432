package org.simalliance.openmobileapi;

/**
 * Stand-in for the Open Mobile API's session on a secure element (see SEService); only the members
 * called.
 */
public interface Session {

    boolean isClosed();

    Channel openBasicChannel(byte[] aid);

    Channel openLogicalChannel(byte[] aid);

    void close();
}
