/*
 * Adapts the shared connection logic to the SIM card. It uses the first reader whose name starts
 * with "SIM" or equals "UICC" in any case, and each select opens a logical channel on a session
 * stored in the base class. Issuer and card unique data come from the TelephonyManager SIM
 * operator and SIM serial number, and each has a fallback value if the lookup throws.
 */
package com.assaabloy.mobilekeys.api.internal.se.connection.simalliance;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.assaabloy.apdu.StatusWord;
import com.assaabloy.mobilekeys.api.SecureElementType;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementError;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class SimAllianceConnection extends AbstractSimAllianceConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimAllianceConnection.class);

    private static final String SIM_PREFIX = "SIM";
    private static final String UICC_READER_NAME = "UICC";

    /**
     * Kept here because the base class's context field is private, and the TelephonyManager
     * lookups need it.
     */
    private final Context context;

    public SimAllianceConnection(final Context context) {
        super(context);
        this.context = context;
    }

    private boolean readerNameApproved(Reader reader) {
        // For example, "SIM1" and "uicc" pass, while "sim1" and "eSE1" do not.
        return reader.getName().startsWith(SIM_PREFIX) || reader.getName().equalsIgnoreCase(UICC_READER_NAME);
    }

    @Override
    public SecureElementType getSecureElementType() {
        return SecureElementType.SIM;
    }

    @Override
    public String getName() {
        return SIM_PREFIX;
    }

    @Override
    public String getIssuerId() {
        // Any exception, including a NullPointerException when no telephony service is returned,
        // yields the fixed text "SIM_OPERATOR_UNAVAILABLE" instead of failing.
        String simOperator;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            simOperator = telephonyManager.getSimOperator();
        } catch (Exception e) {
            LOGGER.warn("Failed to read SIM operator", e);
            simOperator = "SIM_OPERATOR_UNAVAILABLE";
        }
        return simOperator;
    }

    @Override
    public String getSsdDiversificationData() {
        return null;
    }

    @Override
    public String getCardUniqueData() {
        // Failures, such as a SecurityException when the phone-state permission is missing, return
        // null here rather than a placeholder text.
        String simSerialNumber;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            simSerialNumber = telephonyManager.getSimSerialNumber();
        } catch (Exception e) {
            LOGGER.warn("Failed to read SIM serial number", e);
            simSerialNumber = null;
        }
        return simSerialNumber;
    }

    @Override
    protected Reader getReader(SEService seService) {
        Reader[] readers = seService.getReaders();
        // The first approved reader in getReaders order is used; no match, including an empty
        // array, gives SECURE_ELEMENT_ERROR.
        for (Reader re : readers) {
            LOGGER.info("SIM Alliance reader found: " + re.getName());
            if (readerNameApproved(re)) {
                LOGGER.info("SIM Alliance reader used: " + re.getName());
                return re;
            }
        }

        throw new SecureElementException(SecureElementError.SECURE_ELEMENT_ERROR);
    }

    @Override
    protected byte[] doSelect(byte[] aid) throws IOException {
        Session session;
        Reader reader;
        reader = getReader();
        session = getSession();

        // The stored session is reused, and a new one opens only when none exists or the previous
        // one has closed.
        if (session == null || session.isClosed()) {
            LOGGER.info("SIM - Opening session...");
            session = reader.openSession();
            setSession(session);
            LOGGER.info("SIM - Session opened!");
        }

        LOGGER.info("SIM - Opening logical channel for AID " + HexUtils.toHex(aid));
        // Asks the card for a new logical channel with this APDU rather than using the basic
        // channel.
        Channel channelHandle = session.openLogicalChannel(aid);
        // A null channel becomes an IOException, which select maps to
        // SECURE_ELEMENT_CONNECT_FAILED. The session stays stored for the next attempt.
        if (channelHandle == null) {
            throw new IOException(SecureElementError.SECURE_ELEMENT_ERROR.toString());

        }
        // Stored only after the null check, so a failed open leaves the previous channel, or none,
        // in place for send.
        setChannel(channelHandle);

        LOGGER.info("SIM - Logical channel opened!");

        byte[] selectResponse;
        try {
            selectResponse = channelHandle.getSelectResponse();
        } catch (NoSuchMethodError e) {
            // getSelectResponse() is not available on this platform; fall back to the NO_ERROR status word
            selectResponse = StatusWord.NO_ERROR.toBytes();
        }

        return selectResponse;
    }
}
