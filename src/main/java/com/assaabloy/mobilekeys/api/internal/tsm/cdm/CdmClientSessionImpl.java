/*
 * Writes SNMP credentials into the Seos applet's file system on behalf of a soft-token script run.
 * injectSnmp opens a basic session to the Seos applet AID and queues two commands: a
 * clear-file-system command, then an initialize command whose data is the encoded
 * InstallParameters. It runs both as one sequence. A failed result or an IOException becomes a
 * ScriptException, and any session that was opened is closed on every path.
 */
package com.assaabloy.mobilekeys.api.internal.tsm.cdm;

import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.SeosConstants;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequence;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequenceResult;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.session.ApduSession;
import com.assaabloy.mobilekeys.cdm.ScriptException;
import com.assaabloy.mobilekeys.cdm.SoftTokenClientSession;

import java.io.IOException;

public class CdmClientSessionImpl extends SoftTokenClientSession {

    private final SecureElementApplet applet;

    public CdmClientSessionImpl(SecureElementApplet secureElementApplet) {
        applet = secureElementApplet;
    }

    @Override
    protected void injectSnmp(byte[] engineId, byte[] username, byte[] plainEncKey, byte[] plainMacKey)
        throws ScriptException {

        ApduSession session = null;
        try {
            session = applet.openBasicSession(SeosConstants.getSeosAppletAid());

            ApduSequence sequence = new ApduSequence();

            InstallParameters installParameters = new InstallParameters(engineId, username, plainEncKey, plainMacKey);
            sequence.addApdu(ApduCommandFactory.clearFileSystemCommand());
            sequence.addApdu(ApduCommandFactory.initializeFileSystemCommand(installParameters.toByteArray()));
            // The key arrays inside installParameters are zeroed only after toByteArray has
            // produced the command data; clearing earlier would encode zero keys.
            installParameters.clearData();

            ApduSequenceResult result = session.processApduSequence(sequence, false);
            if (result.hasFailed()) {
                throw new ScriptException("Initialize APDU execution failed with status word: "
                    + result.failureWord());
            }
        } catch (IOException e) {
            // The IOException that toByteArray can throw is wrapped, so callers only handle
            // ScriptException.
            throw new ScriptException(e);
        } finally {
            // session is still null if openBasicSession threw, so close is guarded.
            if (session != null) {
                session.close();
            }
        }
    }
}
