/*
 * Rebuilds one APDU from incoming fragments. An initial fragment sets the expected total to its
 * counter plus one. Each intermediate counter must equal the number of fragments still
 * outstanding. A final or standalone fragment must arrive exactly as the last expected one. For
 * example, counters 2, 1 and 0 are checked as 3-2=1 for the intermediate and 3==3 for the final,
 * so isFullApduReceived becomes true. A standalone fragment on an empty buffer passes 1==1 while
 * the state stays EMPTY.
 */
package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;

class ProtocolV1ReceiveBuffer {
    private int fragmentsExpected = 1;
    private int fragmentsProcessed = 0;
    private State state = State.EMPTY;
    private byte[] apduData = new byte[0];

    /**
     * Gives the 1-based position the incoming fragment should hold.
     */
    private int expectedFragmentCount() {
        return fragmentsProcessed + 1;
    }

    /**
     * Checks only the position, not the fragment's own counter.
     */
    private void processFinalFragment(final ProtocolV1Fragment fragment) {
        if (state == State.EMPTY && fragment.type() != ProtocolV1Fragment.Type.STAND_ALONE) {
            throw new BleSessionException("Lost initial APDU fragment", true);
        } else if (expectedFragmentCount() != fragmentsExpected) {
            throw new BleSessionException("Missing fragment detected, index: " + fragmentsProcessed, true);
        } else {
            apduData = ByteUtils.join(apduData, fragment.body());
            ++fragmentsProcessed;
        }
    }

    private void processInitialFragment(final ProtocolV1Fragment fragment) {
        if (state != State.EMPTY) {
            throw new BleSessionException("Received initial fragment when buffer was not empty");
        }
        fragmentsExpected = fragment.counter() + 1;
        fragmentsProcessed = 1;
        apduData = fragment.body();
        state = State.PROCESSING;
    }

    private void processIntermediateFragment(final ProtocolV1Fragment fragment) {
        if (state == State.EMPTY) {
            throw new BleSessionException("Lost initial APDU fragment", true);
        } else if (fragmentsExpected - expectedFragmentCount() != fragment.counter()) {
            throw new BleSessionException("Missing fragment detected, index: " + fragmentsProcessed, true);
        } else {
            apduData = ByteUtils.join(apduData, fragment.body());
            ++fragmentsProcessed;
        }
    }

    public int fragmentCount() {
        return fragmentsProcessed;
    }

    public void fragmentReceived(final ProtocolV1Fragment fragment) {
        switch (fragment.type()) {
            case INITIAL:
                processInitialFragment(fragment);
                break;
            case FINAL:
            case STAND_ALONE:
                processFinalFragment(fragment);
                break;
            case INTERMEDIATE:
                processIntermediateFragment(fragment);
                break;
            default:
                throw new BleSessionException("Fragment type not handled: " + fragment.type(), true);
        }
    }

    public boolean isFullApduReceived() {
        return fragmentsProcessed == fragmentsExpected;
    }

    /**
     * Returns a copy of the data and restores the initial counters. This must happen before the
     * next multi-fragment APDU, because an initial fragment is rejected unless the state is EMPTY.
     */
    public byte[] processApduAndResetBuffer() {
        byte[] result = ArrayUtils.copy(apduData);
        state = State.EMPTY;
        fragmentsExpected = 1;
        fragmentsProcessed = 0;
        apduData = new byte[0];

        return result;
    }

    enum State {
        EMPTY,
        PROCESSING
    }
}
