/*
 * Exposes an external card reached over NFC as a secure element: a subclass wires its
 * card-detection source through registerDetectionListener, and each detected Tag is passed into
 * the one connection that the listed element wraps.
 */
package com.assaabloy.mobilekeys.api.detector;

import android.nfc.Tag;

import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.se.connection.external.ExternalSecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.ExternalSecureElement;
import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

import java.util.Arrays;
import java.util.List;

public abstract class ExternalCardDetector implements SecureElementDetector {

    /**
     * Null until the first detection call; afterwards shared by the listed element and the
     * listener.
     */
    private ExternalSecureElementConnection connection;

    @Override
    public List<SecureElement> detectSecureElements() {
        // The connection and its detection listener are made and registered once; later calls list
        // the same connection, so each card arrives once.
        if (connection == null) {
            connection = new ExternalSecureElementConnection();
            registerDetectionListener(new DetectionListenerImpl());
        }

        return Arrays.asList((SecureElement) new ExternalSecureElement(connection, true));
    }

    /**
     * Called once, from the first detection call; the listener given should receive every tag read
     * from an external card.
     */
    public abstract void registerDetectionListener(DetectionListener listener);

    private class DetectionListenerImpl implements DetectionListener {
        @Override
        public void cardDetected(Tag tag) throws MobileKeysException {
            connection.cardDetected(tag);
        }
    }

    public interface DetectionListener {
        public void cardDetected(Tag tag) throws MobileKeysException;
    }
}
