package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeyIdentifier;
import com.assaabloy.mobilekeys.api.MobileKeyUsage;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import java.util.List;

/**
 * Session associated with a secure element.
 */
public interface SeosSession extends SessionBase {

    /**
     * Activate the specified key for use with a card reader.
     * @param id of the mobile key
     * @throws MobileKeysException
     *
     * @see SeosSession#activateContactlessOneTime()
     */
    public void activateMobileKey(MobileKeyIdentifier id) throws MobileKeysException;

    /**
     * Activate only a single use of a key for use with a card reader.
     * @throws MobileKeysException
     *
     * @see SeosSession#activateMobileKey(MobileKeyIdentifier)
     */
    public void activateContactlessOneTime() throws MobileKeysException;

    /**
     * Activate contactless use.
     *
     * @see SeosSession#activateMobileKey(MobileKeyIdentifier)
     */
    public void activateContactless() throws MobileKeysException;

    /**
     * Check if contactless use is active.
     * @return true if active, otherwise false
     * @throws MobileKeysException
     *
     * @see SeosSession#activateContactless()
     */
    public boolean isContactlessActive() throws MobileKeysException;

    /**
     * Deactivate the specified key.
     * @param id of the mobile key
     * @throws MobileKeysException
     *
     * @see SeosSession#activateMobileKey(MobileKeyIdentifier)
     */
    public void deactivateMobileKey(MobileKeyIdentifier id) throws MobileKeysException;

    /**
     * Deactivate contactless use.
     * @throws MobileKeysException
     *
     * @see SeosSession#activateMobileKey(MobileKeyIdentifier)
     */
    public void deactivateContactless() throws MobileKeysException;

    /**
     * Enable PIN based device verification.
     * @param pin the PIN value
     * @throws MobileKeysException
     *
     * @see Password#globalPassword(String)
     */
    public void enablePassword(String pin) throws MobileKeysException;

    /**
     * Disable PIN verification.
     * @throws MobileKeysException
     */
    public void disablePassword() throws MobileKeysException;

    /**
     * Open a session to a mobile key.
     *
     * @param mobileKeyIdentifier the identifier of the mobile key
     * @param authentication an object containing the authentication key of the endpoint session
     * @param privacy an object containing privacy key
     * @return an endpoint session object
     * @throws MobileKeysException
     *
     */
    public MobileKeySession openMobileKeySession(MobileKeyIdentifier mobileKeyIdentifier, AuthenticationToken authentication, PrivacyToken privacy) throws MobileKeysException;

    public MobileKeySession openMobileKeySession(MobileKeyIdentifier mobileKeyIdentifier) throws MobileKeysException;

    public MobileKeySession openMobileKeySession(MobileKeyIdentifier mobileKeyIdentifier, AuthenticationToken authenticationToken) throws MobileKeysException;

    /**
     * Return details about the secure element.
     * @return an EndpointInfo object
     * @throws MobileKeysException
     */
    public EndpointInfo getEndpointInfo() throws MobileKeysException;

    /**
     * List available mobile keys managed by the secure element.
     * @return list of MobileKey objects
     */
    public List<MobileKey> listMobileKeys() throws MobileKeysException;

    /**
     * List the mobile keys that are considered to be changed.
     * @return return mobile keys that have changed state
     */
    public List<MobileKey> listChangedMobileKeys() throws MobileKeysException;

    /**
     * Get the mobile key of the last failed key selection.
     * @return mobile key identifier of the mobile key having failed access.
     */
    public MobileKeyIdentifier getLastFailedKeySelection() throws MobileKeysException;

    /**
     * Get the last used mobile key.
     * @return MobileKeyUsage
     */
    public MobileKeyUsage getLastUsedKey() throws MobileKeysException;

}
