/*
 * Builds the APDU that globally activates or deactivates ADF selection, picking one of two factory
 * commands from the flag set at construction. Secure messaging is marked unsupported, and the
 * response carries no data.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.objects.SelectionResult;

/**
 * Globally enables or disables ADF selection.
 */
class GlobalEnableDisableSelectionCommand extends VoidResponseCommand {
    private final boolean enable;

    GlobalEnableDisableSelectionCommand(boolean enable) {
        this.enable = enable;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        return enable ?
                ApduCommandFactory.activateGlobal() :
                ApduCommandFactory.deactivateGlobalCommand();
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        // Prints enable or disable rather than the raw boolean, so a false flag shows as
        // {disable}.
        return "Globally Enable Disable ADF Selection " + "{" + (enable ? "enable" : "disable") + '}';
    }
}
