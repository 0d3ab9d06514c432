/*
 * Builds the Application Management Request APDU, with its data encoded from the
 * ApplicationManagement settings given at construction. Response handling and the secure messaging
 * flag come from VoidResponseCommand, so the command returns no payload and is marked as
 * supporting secure messaging.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.objects.ApplicationManagement;
import com.assaabloy.seos.objects.SelectionResult;

/**
 * Application Management Request command. Use {@link ApplicationManagement} to configure the request data.
 */
class ApplicationManagementRequestCommand extends VoidResponseCommand {
    private final ApplicationManagement settings;

    ApplicationManagementRequestCommand(ApplicationManagement settings) {
        this.settings = settings;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        ApduCommand apdu = ApduCommandFactory.amrCommand();
        // The request data is encoded on each call with the encryption and hash algorithms of that
        // call's selection result, so it follows the current selection.
        byte[] data = settings.toApplicationManagementRequestData(selectionResult.encryptionAlgorithm(), selectionResult.hashAlgorithm(), 5);
        apdu.setData(data);
        return apdu;
    }

    @Override
    public String toString() {
        return "Application Management Request";
    }
}
