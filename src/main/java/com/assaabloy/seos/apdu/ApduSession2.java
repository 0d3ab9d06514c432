package com.assaabloy.seos.apdu;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.apdu.StatusWord;
import com.assaabloy.seos.SeosException;
import com.assaabloy.a.a.commands.CommandResult;
import com.assaabloy.a.a.commands.ResetFilesystemCommand;
import com.assaabloy.a.a.commands.SeosCommand;
import com.assaabloy.a.a.commands.SeosCommands2;
import com.assaabloy.a.a.keys.AuthenticationKey;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.seos.secure.session.SecureSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *<p>
 * This is a secure session over an APDU connection.
 *<p>
 * A session can only be created via the SeosSessionFactory, never directly.
 */
    class ApduSession2 implements Session2 {

        private static final Logger LOG = LoggerFactory.getLogger(ApduSession2.class);

        private final ApduConnection connection;

        private SelectionResult selection;
        private Selection.SelectionType selectionType;
        private SecureSession secureChannel;
        /**
         * Sessions start open. close() is one-way, and nothing sets this back to true.
         */
        private boolean open = true;

        /**
         * Fixed at creation. Only reSelect can turn it off afterwards.
         */
        private boolean secureMessaging;

        /**
         * This creates a session. Only the SeosSessionFactory should invoke this method.
         *
         * @param connection connection to the Seos application
         * @param secureMessaging true if secure messaging is used
         */
        ApduSession2(final ApduConnection connection, boolean secureMessaging) {
            if (connection == null) {
                throw new IllegalArgumentException("ApduConnection must be specified");
            }

            this.secureMessaging = secureMessaging;
            this.connection = connection;
        }

        private ApduResponse sendCommand(ApduCommand command) throws IOException {
            LOG.info("C-APDU: {}", command);

            long start = System.currentTimeMillis();

            ApduResponse response = connection.send(command);

            LOG.info("R-APDU: {}, processed in {} ms.", response, System.currentTimeMillis() - start);

            return response;
        }

        private List<ApduResponse> sendCommands(List<ApduCommand> commands) throws IOException {
            List<ApduResponse> responses = new ArrayList<ApduResponse>();

            for (ApduCommand command : commands) {
                ApduResponse aPDUResponse = sendCommand(command);
                responses.add(aPDUResponse);

                // While the card reports more data, GET RESPONSE is sent with that status word.
                // Every reply is kept in order so CommandExchange sees all chunks.
                while (aPDUResponse.isMoreDataStatus()) {
                    // send GetResponse command to receive next chunk of data
                    ApduCommand getResponseCommand = ApduCommandFactory.getResponseCommand(aPDUResponse.status());
                    aPDUResponse = sendCommand(getResponseCommand);
                    responses.add(aPDUResponse);
                }

                // Remaining chained C-APDUs are not sent after an error status, so collectResponse
                // sees fewer responses than commands.
                if (aPDUResponse.isErrorStatus()) {
                    // if one of commands fails, we should not proceed with sending
                    break;
                }
            }

            return responses;
        }

        /**
         * Every response must be consumed exactly. The result ending partial, or turning final
         * while responses remain, both throw. An empty list gives an UNKNOWN status.
         */
        private <T> CommandResult<T> collectResponse(CommandExchange<T> exchange, List<ApduResponse> responses) {
            Iterator<ApduResponse> aPDUResponseIterator = responses.iterator();
            CommandExchange.ExchangeResult<T> exchangeResult = null;
            while (aPDUResponseIterator.hasNext()) {
                ApduResponse response = aPDUResponseIterator.next();
                exchangeResult = exchange.appendAndDecryptResponse(response);
                if (exchangeResult.isPartial() && !aPDUResponseIterator.hasNext()) {
                    // command expects result in additional APDUs, but there is no APDU response
                    throw new SeosException("Command expected more APDU responses, but none were available");
                } else if (!exchangeResult.isPartial() && aPDUResponseIterator.hasNext()) {
                    // command does not expect result in additional APDUs, but there is APDU response
                    throw new SeosException("Command does not expect more APDU responses, but there are more responses available");
                }
            }
            return exchangeResult != null ? exchangeResult.result() : new CommandResult<T>(StatusWord.UNKNOWN);
        }

        /**
         * Invalidate SecureChannel if was established in local key mode
         */
        private void resetLocalKeyAuth() {
            // A local-key channel is dropped before a new selection unless the current selection
            // is the GDF. Global-key channels are kept.
            if (secureChannel != null && !secureChannel.isGlobalKeyReference() && selectionType != Selection.SelectionType.GDF) {
                LOG.debug("Re-setting existing local key authentication state");
                secureChannel = null;
            }
        }

        /**
         * Checks command status. In case of not success option, throws SessionException.
         *
         * @param result command result, cannot be null
         * @param sessionPhase session phase in which status checked
         * @param message message set into {@link SessionException}
         * @throws SessionException if the status is not success
         */
        private void checkStatus(CommandResult result, SessionException.SessionPhase sessionPhase, String message) throws SessionException {
            if (result.status() != CommandResult.Status.SUCCESS) {
                throw new SessionException(sessionPhase, message);
            }
        }

        /**
         * Select Seos DF based on {@link SessionParams}. Saves selection result into the
         * field {@link ApduSession2#selection}. Selection types supported here:
         * <ul>
         *     <li>ADF</li>
         *     <li>Extended ADF</li>
         *     <li>GDF</li>
         *     <li>GDF + EmptySEOS</li>
         * </ul>
         *
         * @param params parameter set
         * @throws SessionException caused by problems with selecting Seos
         */
        private void selectApplication(SessionParams params) throws SessionException {
            try {
                SelectionResult selectionResult;
                // Reset local authentication key state
                resetLocalKeyAuth();
                CommandResult selectResult;
                switch (params.getSelection().getSelectionType()) {
                    case ADF:

                        selectResult = execute(SeosCommands2.selectAdfWithPrivacy(
                            params.getPrivacyKeyset(),
                            params.getSelection().getAdfOid(),
                            params.getSelection().getAdditionalOids()));

                        checkStatus(selectResult, SessionException.SessionPhase.SELECT_DF, "Failed to select ADF");
                        selectionResult = (SelectionResult) selectResult.responseData();
                        break;
                    case EXTENDED_ADF:

                        selectResult = execute(SeosCommands2.extendedSelectAdfWithPrivacy(
                            params.getPrivacyKeyset(),
                            params.getSelection().getAdfOid(),
                            params.getSelection().getAdditionalOids()));

                        checkStatus(selectResult, SessionException.SessionPhase.SELECT_DF, "Failed to select ADF");
                        selectionResult = (SelectionResult) selectResult.responseData();
                        break;
                    case EMPTY:
                        // EMPTY selects the GDF twice: first with the privacy keyset to obtain the
                        // selection result, then plainly. The second response's data is not kept.
                        selectResult = execute(SeosCommands2.selectGdfWithPrivacy(
                            params.getPrivacyKeyset()));

                        checkStatus(selectResult, SessionException.SessionPhase.SELECT_DF, "Failed to select GDF");
                        selectionResult = (SelectionResult) selectResult.responseData();

                        selectResult = execute(SeosCommands2.selectGdf());

                        checkStatus(selectResult, SessionException.SessionPhase.SELECT_DF, "Failed to select GDF");
                        break;
                    case GDF:
                        selectResult = execute(SeosCommands2.selectGdfWithPrivacy(
                            params.getPrivacyKeyset()));

                        checkStatus(selectResult, SessionException.SessionPhase.SELECT_DF, "Failed to select GDF");
                        selectionResult = (SelectionResult) selectResult.responseData();
                        break;
                    default:
                        throw new IllegalStateException("Unknown selection type");
                }
                LOG.debug("{} selection successful: {}", params.getSelection().getSelectionType(), selectionResult);
                // Selection state changes only after a successful select. On failure the previous
                // selection and type remain.
                this.selection = selectionResult;
                this.selectionType = params.getSelection().getSelectionType();
            } catch (SeosException ex) {
                throw new SessionException(
                    SessionException.SessionPhase.SELECT_DF,
                    "Failed to select " + params.getSelection().getSelectionType(),
                    ex);
            }
        }

        /**
         * Authenticate based on {@link SessionParams}. Saves secure channel into
         * field {@link ApduSession2#secureChannel} when an authentication keyset is given
         *
         * @param params parameter set
         * @throws SessionException when authentication fails
         */
        private void authenticate(SessionParams params) throws SessionException {
            try {
                final AuthenticationKey authenticationKeyset = params.getAuthenticationKeyset();
                // Without an authentication keyset, secureChannel keeps its current value. That is
                // null after a local-key reset, or the previous global-key channel.
                if (authenticationKeyset != null) {
                    final CommandResult getChallengeResult = execute(SeosCommands2.generalAuthenticateGetChallenge(authenticationKeyset));
                    checkStatus(getChallengeResult, SessionException.SessionPhase.AUTHENTICATION, "Get challenge failed");
                    final byte[] challenge = (byte[]) getChallengeResult.responseData();

                    // Mutual authentication takes the selection result stored by
                    // selectApplication, so it must follow a successful selection.
                    final CommandResult mutualAuthenticationResult = execute(
                        SeosCommands2.generalAuthenticateMutualAuthentication(
                            authenticationKeyset, challenge, this.selection, params.isTestVectors()));
                    checkStatus(mutualAuthenticationResult, SessionException.SessionPhase.AUTHENTICATION, "Mutual authentication failed");
                    LOG.debug("Authentication successful");

                    this.secureChannel = (SecureSession) mutualAuthenticationResult.responseData();
                } else {
                    LOG.debug("No authentication performed");
                }
            } catch (SeosException ex) {
                throw new SessionException(SessionException.SessionPhase.AUTHENTICATION, "Failed to authenticate", ex);
            }
        }

        /**
         * Initial establish of secure session.
         *
         * @param params parameter set
         * @throws SessionException if selection or authentication fails
         */
        synchronized void establish(SessionParams params) throws SessionException {
            // The order matters: authentication needs the selection result and runs after the
            // local-key reset.
            selectApplication(params);
            authenticate(params);
        }

        @Override
        public void close() {
            // Not synchronized. A command already inside execute completes; later calls throw.
            this.open = false;
        }

        @Override
        public synchronized <T> CommandResult<T> execute(SeosCommand<T> command) {
            if (!open) {
                throw new IllegalStateException("Session is closed");
            }
            try {
                LOG.info("Sending command: {}", command);
                // Each command gets a fresh exchange built from the current selection and channel,
                // so a reSelect affects only later commands.
                CommandExchange<T> exchange = new CommandExchange<T>(command, selection, secureChannel, secureMessaging);
                List<ApduResponse> responses = sendCommands(exchange.buildCommandApdus());
                // The session is closed before the response is collected, yet the result is still
                // returned. Any later execute throws.
                if (command instanceof ResetFilesystemCommand) {
                    close(); // the session ends with a filesystem reset
                }
                return collectResponse(exchange, responses);
            } catch (IOException e) {
                // Transport failures surface to callers as the unchecked SeosException.
                throw new SeosException(e);
            }
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public synchronized void reSelect(SessionParams params) throws SessionException {
            if (!open) {
                throw new IllegalStateException("Session is closed");
            }

            selectApplication(params);
            authenticate(params);

            // An explicit off in params (disableSecureMessaging) switches secure messaging off for
            // this session, and reSelect never switches it back on.
            secureMessaging = secureMessaging && (params.isSecureMessaging() || !params.isExplicitSecureMessaging());
        }

        @Override
        public synchronized SelectionResult selectionResult() {
            return selection;
        }

}
