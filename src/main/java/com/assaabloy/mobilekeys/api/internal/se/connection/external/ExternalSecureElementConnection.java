/*
 * Wraps an NFC tag presented by the user as a secure element connection that sends APDUs over
 * ISO-DEP. When cardDetected is called, the tag is connected and a monitor thread starts polling
 * it, then registered listeners are told a card was presented. When the monitor sees the tag
 * disconnect, it calls cardRemoved, which notifies listeners and drops the tag. select and send
 * work only while a connected tag is held. Otherwise they throw SECURE_ELEMENT_NOT_PRESENT.
 */
package com.assaabloy.mobilekeys.api.internal.se.connection.external;

import android.nfc.Tag;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.SecureElementType;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.ExternalSecureElementListener;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A secure element implementation for external secure elements that can be connected as tags.
 */
public class ExternalSecureElementConnection implements SecureElementConnection {

    private static final String ISSUER_IDENTIFIER = "SEOS_CARD_1_0";
    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalSecureElementConnection.class);

    /**
     * This is null before any card is detected and after cardRemoved. The monitor thread clears it
     * while other threads may be calling send.
     */
    private ExternalTag externalSe;
    /**
     * Backed by a HashSet, so adding the same listener twice registers it once, and notification
     * order is not defined.
     */
    private Set<ExternalSecureElementListener> listeners = new HashSet<>();

    /**
     * Adds a listener for external secure elements
     * @param listener The listener to be added
     */
    public void addExternalSecureElementListener(ExternalSecureElementListener listener) {
        listeners.add(listener);
    }

    /**
     * Notifies that a card has been detected
     */
    public void cardDetected(Tag tag) throws MobileKeysException {
        // A new tag replaces any previous one without closing it. Each call also starts a new
        // monitor thread for the new tag.
        try {
            externalSe = externalTag(tag);
            externalSe.connect();
            // Listeners are notified only after the tag is connected and monitoring has started; a
            // connect failure skips both.
            tagMonitor().monitorTag(externalSe); // start a thread to check for tag removal
            for (ExternalSecureElementListener listener : listeners) {
                listener.onCardPresented();
            }
        } catch (IOException e) {
            // A failed connect becomes SECURE_ELEMENT_ERROR, but externalSe still refers to the
            // unconnected tag, so later send calls fail on the isConnected check.
            throw new MobileKeysException(MobileKeysErrorCode.SECURE_ELEMENT_ERROR);
        }
    }

    /**
     * This is called from the monitor thread. Listeners run before the tag reference is cleared.
     */
    void cardRemoved() {
        for (ExternalSecureElementListener listener : listeners) {
            listener.onCardRemoved();
        }
        externalSe = null;
    }

    @Override
    public void close() {
        // Closing with no card present throws instead of doing nothing. An IOException from the
        // tag itself is only logged.
        if (externalSe == null) {
            throw new ApiException(MobileKeysErrorCode.SECURE_ELEMENT_NOT_PRESENT);
        }
        try {
            externalSe.close();
        } catch (IOException e) {
            LOGGER.warn("Failed to close external SE", e);
        }
    }

    /**
     * The tag wrapper and the monitor are created through these package-private methods rather
     * than inline.
     */
    ExternalTag externalTag(Tag tag) {
        return new ExternalTagIsoDepImpl(tag);
    }

    @Override
    public String getCardUniqueData() {
        // No card-unique data or SSD diversification data is available for an external card, so
        // both methods return null.
        return null;
    }

    @Override
    public String getIssuerId() {
        return ISSUER_IDENTIFIER;
    }

    @Override
    public String getName() {
        return "External";
    }

    @Override
    public SecureElementType getSecureElementType() {
        return SecureElementType.EXTERNAL_CARD;
    }

    @Override
    public String getSsdDiversificationData() {
        return null;
    }

    /**
     * Removes a listener for external secure elements
     * @param listener The listener to be removed
     */
    public void removeExternalSecureElementListener(ExternalSecureElementListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean requiresSelectAid() {
        // Returns false; select remains available for callers that build their own selection.
        return false;
    }

    @Override
    public ApduResponse select(byte[] aid) throws IOException {
        return select(aid, false);
    }

    @Override
    public ApduResponse select(byte[] aid, boolean stopOnError) throws IOException {
        // The stopOnError flag plays no part here: the SELECT is sent and its response is returned
        // either way.
        if (externalSe == null || !externalSe.isConnected()) {
            throw new ApiException(MobileKeysErrorCode.SECURE_ELEMENT_NOT_PRESENT);
        }

        // SELECT_APDU is a single static command whose data is overwritten on each call, so it
        // always carries the last AID selected.
        SELECT_APDU.setData(aid);
        return send(SELECT_APDU);
    }

    @Override
    public ApduResponse send(ApduCommand command) throws IOException {
        if (externalSe == null || !externalSe.isConnected()) {
            throw new ApiException(MobileKeysErrorCode.SECURE_ELEMENT_NOT_PRESENT);
        }
        byte[] bytes = command.toBytes();
        LOGGER.debug("> {}", command);
        // The response bytes are returned unchanged; the status word is not checked here.
        byte[] responseBytes = externalSe.transceive(bytes);
        ApduResponse response = new ApduResponse(responseBytes);
        LOGGER.debug("< {}", response);
        return response;
    }

    ExternalTagMonitor tagMonitor() {
        return new ExternalTagMonitorHandlerThreadImpl(this);
    }

    @Override
    public UninstallResult uninstall(AsynchronousUninstallParameters asynchronousUninstallParameters) {
        // Uninstalling applets is reported as unsupported for external cards.
        return UninstallResult.NOT_SUPPORTED;
    }

    /**
     * This is an ISO 7816-4 SELECT header: class 0x00, instruction 0xA4, P1 0x04 (select by DF
     * name) and P2 0x00. The data is set per call.
     */
    private static final ApduCommand SELECT_APDU = new ApduCommand(
            (byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) ((byte) 0x00), null
    );
}
