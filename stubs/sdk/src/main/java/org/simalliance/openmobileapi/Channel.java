package org.simalliance.openmobileapi;

/**
 * Stand-in for the Open Mobile API's channel to an applet (see SEService); only the members called.
 */
public interface Channel {

    boolean isClosed();

    byte[] transmit(byte[] command);

    byte[] getSelectResponse();
}
