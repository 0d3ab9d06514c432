/*
 * Holds the fragments of the outgoing APDU with a cursor. nextFragment returns the fragment at the
 * cursor and moves it on. Reading past the end throws from List.get. restartFromFragment moves the
 * cursor back to any index below the fragment count.
 */
package com.assaabloy.mobilekeys.api.ble;

import java.util.ArrayList;
import java.util.List;

class ProtocolV1TransmitBuffer {
    private List<ProtocolV1Fragment> fragments = new ArrayList<>();
    private int currentFragment;

    public boolean allFragmentsSent() {
        return currentFragment == fragments.size();
    }

    public ProtocolV1Fragment nextFragment() {
        return fragments.get(currentFragment++);
    }

    public void prepareNextApdu(final byte[] apduData) {
        fragments = ProtocolV1FragmentFactory.createFragmentsForApdu(apduData);
        currentFragment = 0;
    }

    public void restartFromFragment(final int fragmentNumber) {
        if (fragmentNumber >= fragments.size()) {
            throw new IllegalArgumentException("Specified fragment number exceeds number of available fragments");
        }
        currentFragment = fragmentNumber;
    }
}
