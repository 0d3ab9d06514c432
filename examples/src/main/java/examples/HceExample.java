/*
 * Defines the host card emulation service that door readers talk to. The library's SeosHceService
 * base handles the APDUs, while this subclass only supplies the MobileKeys instance from
 * SimExample and prints when a session opens and closes.
 */
package examples;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.hce.SeosHceService;

/**
 * NFC card emulation: the app's door key service (declared in the manifest with its AID list,
 * res/xml/seos_aids.xml) hands a door reader's APDUs to the mobile keys on the SIM.
 */
public class HceExample {

    public static class DoorKeyService extends SeosHceService {

        @Override
        public MobileKeys getMobileKeysApi() {
            try {
                // The overridden signature can't declare the checked MobileKeysException, so it is
                // rethrown unchecked.
                return SimExample.mobileKeys(this);
            } catch (MobileKeysException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onSessionOpened() {
            System.out.println("reader session opened");
        }

        /** The library then schedules the readback of changed keys. */
        @Override
        public void onSessionClosed(int reason) {
            System.out.println("reader session closed, reason " + reason + "; readback scheduled");
        }
    }
}
