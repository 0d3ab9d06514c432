/*
 * Detects an external Seos card through an app-supplied detector, listens for the card being
 * presented and removed, selects the Seos applet on it and waits up to 5 seconds for removal. The
 * card object comes from detectSecureElements before any tag is seen. onTagDiscovered later
 * forwards the tag to the listener that the library registered through registerDetectionListener.
 * The latch links the removal callback to the final await.
 */
package examples;

import android.nfc.Tag;

import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.detector.ExternalCardDetector;
import com.assaabloy.mobilekeys.api.secureelement.ExternalSecureElement;
import com.assaabloy.mobilekeys.api.secureelement.ExternalSecureElementListener;
import com.assaabloy.seos.SeosConstants;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A Seos card held to the phone as an external secure element: the app's NFC reader mode hands each
 * discovered tag to the detector's listener; the card's listeners hear it presented and removed.
 */
public class ExternalCardExample {

    /** The app's detector: NFC reader mode's onTagDiscovered hands each tag to the registered listener. */
    public static class ReaderModeCardDetector extends ExternalCardDetector {
        /**
         * This must be registered before onTagDiscovered is called, because that method
         * dereferences it without a check.
         */
        private DetectionListener listener;

        @Override
        public void registerDetectionListener(DetectionListener listener) {
            this.listener = listener;
        }

        public void onTagDiscovered(Tag tag) throws MobileKeysException {
            listener.cardDetected(tag);
        }
    }

    /** The card's tag is discovered; the card is then held to the phone and taken away within 5 s. */
    public static void run(Tag tag) throws Exception {
        ReaderModeCardDetector detector = new ReaderModeCardDetector();
        // The first listed element is taken as the card; an empty list would throw
        // IndexOutOfBoundsException here.
        ExternalSecureElement card = (ExternalSecureElement) detector.detectSecureElements().get(0);
        // listed again (e.g. when the app resumes): the same card, still heard once
        detector.detectSecureElements();
        // onCardRemoved counts it down, so await returns true only if removal is reported within
        // the timeout.
        final CountDownLatch removed = new CountDownLatch(1);
        card.addExternalSecureElementListener(new ExternalSecureElementListener() {
            @Override
            public void onCardPresented() {
                System.out.println("card presented");
            }

            @Override
            public void onCardRemoved() {
                System.out.println("card removed");
                removed.countDown();
            }
        });
        // Hands the tag to the library's listener; the select below then travels over the card's
        // connection.
        detector.onTagDiscovered(tag);
        System.out.println("Seos applet on the card answers its select with " + card.getConnection().select(SeosConstants.getSeosAppletAid()).status());
        // await returns false when 5 s pass without onCardRemoved having run.
        System.out.println("removal reported: " + removed.await(5, TimeUnit.SECONDS));
    }
}
