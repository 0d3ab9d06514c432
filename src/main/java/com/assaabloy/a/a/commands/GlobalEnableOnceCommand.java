/*
 * Builds the APDU that activates ADF selection globally for a single use; it holds no state,
 * carries no response data and is marked as not using secure messaging.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.objects.SelectionResult;

/**
 * Globally enables ADF selection for one use.
 */
class GlobalEnableOnceCommand extends VoidResponseCommand {

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        return ApduCommandFactory.activateGlobalOneTime();
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        return "Globally Enable Disable ADF Selection {enableOnce}";
    }
}
