/*
 * Declares the key API the rest of the library calls. The three calls that take a
 * MobileKeysCallback report their outcome through it; the others return a result or throw
 * MobileKeysException directly. BleScanService gets an instance from getMobileKeysApi and hands it
 * to each BLE session.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.session.SeosSession;

import java.util.List;

/**
 * The door-key API: endpoint setup and update against the key server, and sessions on the Seos
 * applet of the secure element. Made by a factory such as {@link SoftAndroidMobileKeysFactory}.
 */
public interface MobileKeys {

    void applicationStartup(MobileKeysCallback callback, String password, ApplicationProperty... applicationProperties) throws MobileKeysException;

    void endpointSetup(MobileKeysCallback callback, String invitationCode, ApplicationProperty... applicationProperties) throws MobileKeysException;

    void endpointUpdate(MobileKeysCallback callback, String password) throws MobileKeysException;

    EndpointInfo getEndpointInfo() throws MobileKeysException;

    boolean isApiPasswordRequired() throws MobileKeysException;

    boolean isEndpointSetupComplete() throws MobileKeysException;

    List<MobileKey> listMobileKeys() throws MobileKeysException;

    ReaderSession openReaderSession() throws MobileKeysException;

    SeosSession openSeosSession() throws MobileKeysException;

    /**
     * Overload that also takes a password, as applicationStartup and endpointUpdate do.
     */
    SeosSession openSeosSession(String password) throws MobileKeysException;

    void scheduleReadback() throws MobileKeysException;
}
