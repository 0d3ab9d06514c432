/*
 * Applies a list of APDU command strings to the secure element applet as one sequence. A failed
 * sequence becomes an ApiException with SECURE_ELEMENT_ERROR and the failure status word, and
 * success returns nothing.
 */
package com.assaabloy.mobilekeys.api.internal.tsm;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequence;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequenceResult;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.List;

public class PersonalizationFlowHandler {

    private final SecureElementApplet applet;

    public PersonalizationFlowHandler(SecureElementApplet applet) {
        this.applet = applet;
    }

    public void runPersonalization(List<String> commands) {
        ApduSequenceResult apduSequenceResult = applet.processApduSequence(
                ApduSequence.fromStringList(commands));
        // Only the failed flag is checked here, so any acknowledge code in the result goes unused.
        if (apduSequenceResult.hasFailed()) {
            throw new ApiException(MobileKeysErrorCode.SECURE_ELEMENT_ERROR, apduSequenceResult.failureWord());
        }
    }
}
