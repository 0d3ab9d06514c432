package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.mobilekeys.api.MobileKeysException;

/**
 * An endpoint session.
 */
public interface MobileKeySession extends SessionBase {

    /**
     * Gets data from a DO object with the specified tag.
     * @param dataObjectTag a tag object.
     * @return a byte array
     * @throws MobileKeysException
     */
    byte[] getData(Tag dataObjectTag) throws MobileKeysException;

    /**
     * Generate new HOTP value with the number of digits defined by <code>digitsLength</code>.
     * @param digitsLength the number of digits
     * @return the HOTP value
     * @throws MobileKeysException
     */
    String getHotp(int digitsLength) throws MobileKeysException;

    /**
     * Create a DO object with the specified tag and data.
     * @param dataObjectTag a tag object
     * @param dataObjectData data to be stored in the DO object identified by the dataObjectTag
     * @throws MobileKeysException
     */
    void putData(Tag dataObjectTag, byte[] dataObjectData) throws MobileKeysException;

}
