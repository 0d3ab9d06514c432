/*
 * Builds either the activate ADF APDU or the deactivate ADF APDU for one OID, chosen by the enable
 * flag fixed at construction; both variants take the OID's Seos data and its relative flag.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.SelectionResult;

/**
 * Enables or disables an ADF by {@link Oid}.
 */
class EnableDisableAdfCommand extends VoidResponseCommand {
    private Oid oid;
    private boolean enable;

    EnableDisableAdfCommand(Oid oid, boolean enable) {
        this.oid = oid;
        this.enable = enable;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        return enable ?
                ApduCommandFactory.activateAdfCommand(oid.seosData(), oid.relative()) :
                ApduCommandFactory.deactivateAdfCommand(oid.seosData(), oid.relative());
    }

    /**
     * Overrides the inherited default of true, so this command is marked as not using secure
     * messaging.
     */
    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        return "Enable Disable ADF by OID {oid=" + oid + ", enable=" + enable + '}';
    }
}
