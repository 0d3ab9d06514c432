package org.simalliance.openmobileapi;

/**
 * Stand-in for the Open Mobile API's secure element reader (see SEService); only the members called.
 */
public interface Reader {

    String getName();

    boolean isSecureElementPresent();

    Session openSession();

    void closeSessions();
}
