/*
 * Adapts the shared connection logic to an embedded secure element. It uses the first reader whose
 * name starts with "eSE", and each select opens a basic channel on a session stored in the base
 * class. The device manufacturer is reported as the issuer, and SSD diversification and card
 * unique data are null.
 */
package com.assaabloy.mobilekeys.api.internal.se.connection.simalliance;

import android.content.Context;
import android.os.Build;

import com.assaabloy.apdu.StatusWord;
import com.assaabloy.mobilekeys.api.SecureElementType;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementError;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class EmbeddedSimAllianceConnection extends AbstractSimAllianceConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddedSimAllianceConnection.class);

    private static final String EMBEDDED_PREFIX = "eSE";

    public EmbeddedSimAllianceConnection(final Context context) {
        super(context);
    }

    private boolean readerNameApproved(Reader reader) {
        // The prefix test is case-sensitive, so "eSE1" passes and "ESE1" does not.
        return reader.getName().startsWith(EMBEDDED_PREFIX);
    }

    @Override
    public SecureElementType getSecureElementType() {
        return SecureElementType.EMBEDDED;
    }

    @Override
    public String getName() {
        return EMBEDDED_PREFIX;
    }

    @Override
    public String getIssuerId() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getSsdDiversificationData() {
        return null;
    }

    @Override
    public String getCardUniqueData() {
        return null;
    }

    @Override
    protected Reader getReader(SEService seService) {
        Reader[] readers = seService.getReaders();
        // The first match in getReaders order wins, so that order decides between several eSE
        // readers.
        for (Reader reader : readers) {
            LOGGER.info("SIM Alliance reader found: " + reader.getName());
            if (readerNameApproved(reader)) {
                LOGGER.info("SIM Alliance reader used: " + reader.getName());
                return reader;
            }
        }

        // No match, including an empty reader array, ends in SECURE_ELEMENT_ERROR, which connect
        // rethrows.
        throw new SecureElementException(SecureElementError.SECURE_ELEMENT_ERROR);
    }

    @Override
    protected byte[] doSelect(byte[] aid) {
        Session session;
        Reader reader;
        reader = getReader();
        session = getSession();

        // The session is reused across selects, and a new one opens only when none is stored or
        // the old one has closed, for example after close.
        if (session == null || session.isClosed()) {
            LOGGER.info("eSE - Opening session...");
            session = reader.openSession();
            setSession(session);
            LOGGER.info("eSE - Session opened!");
        }

        LOGGER.info("eSE - Opening basic channel for AID " + HexUtils.toHex(aid));
        // Opens the basic channel with this APDU instead of asking the card for a new logical
        // channel.
        Channel channelHandle = session.openBasicChannel(aid);

        LOGGER.info("eSE - Basic channel opened: " + channelHandle);
        // Stored before the null check, so on failure send sees a null channel and throws "Channel
        // closed".
        setChannel(channelHandle);

        byte[] response;

        if (channelHandle != null) {
            try {
                response = channelHandle.getSelectResponse();
            } catch (NoSuchMethodError e) {
                // getSelectResponse() is not available on this platform; fall back to the NO_ERROR status word
                response = StatusWord.NO_ERROR.toBytes();
            }
        } else {
            // The session is closed before throwing, so the next select opens a fresh one. This
            // exception is unchecked, so select passes it on instead of mapping it as it does an
            // IOException.
            session.close();
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_CONNECT_FAILED);
        }
        return response;
    }

}
