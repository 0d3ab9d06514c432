/*
 * Opens an Open Mobile API service for a secure element and exchanges APDUs with it, while
 * subclasses choose the reader and open the channel. connect creates an SEService, then waits
 * until its serviceConnected callback stores the service, and then asks the subclass for a reader.
 * select connects if needed and hands the APDU to doSelect, which must store the opened channel
 * and session through the package-private setters. send transmits over that stored channel, so a
 * successful select has to come before it. close ends the reader's sessions, and disconnect shuts
 * down the service itself.
 */
package com.assaabloy.mobilekeys.api.internal.se.connection.simalliance;

import android.content.Context;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementError;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.SeosConstants;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public abstract class AbstractSimAllianceConnection implements SecureElementConnection, SEService.CallBack {

    /**
     * Set in the class byte of each APDU that send transmits, apart from the cached Seos select.
     * For example, CLA 0x00 becomes 0x80 and 0x84 stays 0x84.
     */
    public static final int PROPRIETARY_APPLET_CLASS_BIT = 0b1000_0000;

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSimAllianceConnection.class);

    /**
     * With SLEEP_ITERATIONS, this caps the wait for the service callback at 50 × 100 ms, about
     * five seconds.
     */
    private static final int SLEEP_TIME = 100;
    private static final int SLEEP_ITERATIONS = 50;

    /**
     * send compares commands to this with equals, so a repeated Seos select is answered from
     * selectSeosResult and never reaches the card.
     */
    private static final ApduCommand SELECT_SEOS_BY_AID = ApduCommandFactory.selectAidCommand(SeosConstants.getSeosAppletAid());

    private Context context;

    private SEService seService;
    private Reader reader;

    private Session session;
    private Channel channel;
    /**
     * Holds the last response from select, whatever AID was selected, and is null until the first
     * select.
     */
    private ApduResponse selectSeosResult;

    public AbstractSimAllianceConnection(Context context) {
        this.context = context;
    }

    protected abstract Reader getReader(SEService seService);

    /**
     * Must open a channel for the APDU, store it with setChannel and return the raw response
     * bytes; select maps an IOException from here to SECURE_ELEMENT_CONNECT_FAILED.
     */
    protected abstract byte[] doSelect(byte[] selectApdu) throws IOException;

    public void connect() {
        try {
            // Cleared first so that the wait succeeds only after the callback for this new service
            // has run; the constructed object is dropped and reaches this class only through
            // serviceConnected.
            seService = null;
            LOGGER.info("SIM Alliance - Create SE Service");
            new SEService(context, this);
            waitForServiceConnection();

            LOGGER.info("SIM Alliance - Get reader");
            reader = getReader(seService);
            // A missing secure element is raised as a SecurityException, so the catch below turns
            // it into a SecureElementException with SECURE_ELEMENT_ERROR.
            if (!reader.isSecureElementPresent()) {
                throw new SecurityException(SecureElementError.SECURE_ELEMENT_ERROR.toString());
            }

            LOGGER.info("SIM Alliance - Reader created: " + reader.getName());

        } catch (SecurityException e) {
            LOGGER.warn("Security Exception, connect failed", e);
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_ERROR, e);
        } catch (RuntimeException e) {
            LOGGER.warn("Runtime exception in connect, " + e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public void close() {
        if (reader != null) {
            LOGGER.info("SIM Alliance - Closing reader resources");

            // Only the sessions end here; the service stays bound until disconnect.
            reader.closeSessions();

            LOGGER.info("SIM Alliance - Reader resources closed");
        }
    }

    @Override
    public boolean requiresSelectAid() {
        return false;
    }

    @Override
    public SecureElementConnection.UninstallResult uninstall(
            final AsynchronousUninstallParameters asyncUninstallParameters) {
        return SecureElementConnection.UninstallResult.NOT_SUPPORTED;
    }

    /**
     * Disconnect the secure element connection.
     */
    public void disconnect() {
        if (seService != null && seService.isConnected()) {
            LOGGER.info("SIM Alliance - Shutting down service");

            seService.shutdown();
            // Nulling the field makes the next select reconnect through connect.
            seService = null;

            LOGGER.info("SIM Alliance - Service shut down");
        }
    }

    @Override
    public ApduResponse select(byte[] selectApdu) {
        return select(selectApdu, false);
    }

    @Override
    public ApduResponse select(byte[] selectApdu, boolean reselect) {
        try {
            // Connects on demand, so select works as the first call and after disconnect.
            if (seService == null || !seService.isConnected()) {
                connect();
            }

            byte[] selectBytes = doSelect(selectApdu);
            // Cached for send, which returns it when asked to select the Seos AID again.
            selectSeosResult = new ApduResponse(selectBytes);
            return selectSeosResult;
        } catch (IOException e) {
            LOGGER.warn("Select failed");
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_CONNECT_FAILED, e);
        } catch (RuntimeException e) {
            LOGGER.warn("Runtime exception in select, " + e.getMessage());
            throw e;
        }
    }

    @Override
    public ApduResponse send(ApduCommand apdu) {
        // Before any select, this branch returns null.
        if (SELECT_SEOS_BY_AID.equals(apdu)) {
            LOGGER.debug("Duplicate select, returning cached response");
            return selectSeosResult;
        } else if (channel != null && !channel.isClosed()) {
            byte[] apduBytes = apdu.toBytes();
            // Changes the array returned by toBytes in place, and byte 0 is the class byte.
            apduBytes[0] |= PROPRIETARY_APPLET_CLASS_BIT; // To make an Applet command proprietary

            LOGGER.debug("> {}", HexUtils.toHex(apduBytes));
            byte[] response = channel.transmit(apduBytes);
            ApduResponse apduResponse = new ApduResponse(response);
            LOGGER.debug("< {}", apduResponse);
            return apduResponse;
        } else {
            // Reached when no select has stored a channel yet, or when the stored channel has been
            // closed, for example by close.
            throw new IllegalStateException("Channel closed");
        }
    }

    @Override
    public void serviceConnected(final SEService service) {
        LOGGER.info("SIM Alliance - Service Connected");
        // Runs as the service callback, and the polling loop in waitForServiceConnection watches
        // this field to know when it has run.
        seService = service;
    }

    private void waitForServiceConnection() {
        // Stops early once seService is set; an interruption just moves on to the next pass.
        for (int i = 0; i < SLEEP_ITERATIONS && seService == null; i++) {
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
            }
        }

        // Also fails when the callback has arrived but the service reports it is not connected.
        if (seService == null || !seService.isConnected()) {
            LOGGER.warn("SIM Alliance - Wait for SE service timed out");
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_ERROR);
        }
    }

    /**
     * Subclasses call this from doSelect, and send uses the stored channel.
     */
    void setChannel(Channel channel) {
        this.channel = channel;
    }

    void setSession(Session session) {
        this.session = session;
    }

    Reader getReader() {
        return reader;
    }

    Session getSession() {
        return session;
    }
}
