package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.detector.SecureElementDetector;
import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

import java.util.List;

public interface SecureElementManager extends MobileKeysFactory {

    /**
     * Get a list of available Secure Elements.
     *
     * @return A list of {@link SecureElement} instances.
     */
    public List<SecureElement> listAvailableSecureElements() throws MobileKeysException;

    /**
     * @return {@link SecureElement} instance of selected secure element.
     */
    public SecureElement getSelectedSecureElement() throws MobileKeysException;

    /**
     * Select which secure element to use for Mobile Keys.
     *
     * @param secureElement object for which secure element to used.
     */
    public void selectSecureElement(SecureElement secureElement);

    /**
     * Adds a detector; this interface offers no way to remove one.
     */
    void addSecureElementDetector(SecureElementDetector secureElementDetector);
}
