package com.assaabloy.seos.apdu;

import com.assaabloy.seos.SeosException;
import com.assaabloy.a.a.commands.CommandResult;
import com.assaabloy.a.a.commands.SeosCommands2;
import com.assaabloy.a.a.keys.NullPrivacyKey;
import com.assaabloy.seos.objects.CryptoAlgorithms;
import com.assaabloy.seos.objects.SelectionResult;

/**
 * Creates sessions in order to run commands in configured ADF/GDF.
 *
 */
public class SeosSessionFactory {

    private final ApduConnection connection;
    /**
     * The last successfully established session. Only one open session is allowed per factory at a
     * time.
     */
    private Session2 session;

    public SeosSessionFactory(ApduConnection connection) {
        this.connection = connection;
    }

    private void checkSelection(CommandResult commandResult, String message) throws SessionException {
        if (commandResult.status() != CommandResult.Status.SUCCESS) {
            throw new SessionException(SessionException.SessionPhase.SELECT_SEOS, message);
        }
    }

    /**
     * Open secure communication using
     * <ul>
     *   <li>Select ADF or GDF</li>
     *   <li>Authentication</li>
     *   <li>Privacy</li>
     * </ul>
     *
     * @param params parameters for establishing a session
     * @return a new session
     * @throws SessionException if selecting Seos, selecting the DF or authentication fails
     */
    public Session2 establishSession(SessionParams params) throws SessionException {

        // A session that was closed, for example by close() or a filesystem reset, does not block
        // a new one.
        if (session != null && session.isOpen()) {
            throw new IllegalStateException("There is already an open session on this ApduConnection");
        }

        ApduSession2 newSession = new ApduSession2(connection, params.isSecureMessaging());

        // Select Seos
        if (connection.requiresSelectAid()) {
            CommandResult commandResult = newSession.execute(SeosCommands2.selectSeosByAID());
            checkSelection(commandResult, "Could not select Seos");
        }

        // establish session
        newSession.establish(params);
        // Assigned only after establish succeeds. A failing establish throws and leaves the
        // previous session in place.
        session = newSession;

        return session;
    }

    /**
     * Perform a pre-select GDF operation (without authenticate)
     *
     * @return crypto algorithms
     */
    public CryptoAlgorithms readAlgorithmInfo() {

        // Any stored session, open or closed, answers from its selection result without sending
        // anything to the card.
        if (session != null) {
            return session.selectionResult().algorithmInfo();
        } else {
            // A throwaway session without secure messaging. It is never stored, so
            // establishSession is still possible afterwards.
            ApduSession2 newSession = new ApduSession2(connection, false);

            // Select Seos
            if (connection.requiresSelectAid()) {
                CommandResult select = newSession.execute(SeosCommands2.selectSeosByAID());

                if (select.status() != CommandResult.Status.SUCCESS) {
                    throw new SeosException("Could not select Seos");
                }
            }

            // No session params are available here, so the GDF is selected with a NullPrivacyKey.
            CommandResult select = newSession.execute(SeosCommands2.selectGdfWithPrivacy(new NullPrivacyKey()));

            // Success without response data also fails, because the algorithm info is read from
            // that data.
            if (select.status() != CommandResult.Status.SUCCESS || !select.hasResponseData()) {
                throw new SeosException("Failed to read Seos algorithm info");
            }

            final SelectionResult result = (SelectionResult) select.responseData();

            return result.algorithmInfo();
        }

    }
}
