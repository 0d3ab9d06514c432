/*
 * Runs scripts of comma-separated NAME|VALUE commands against secure-element applets and returns
 * the responses as a comma-separated hex string. SELECT first sends any APDUs queued under the
 * previous selection, then opens a basic session to the hex AID and records the NO_ERROR status
 * word. APDU queues a command for the current session. Queued commands go out as one sequence at
 * the next SELECT or at the script's end. The session field survives between execute calls, and an
 * empty script closes it.
 */
package com.assaabloy.mobilekeys.api.internal.tsm.cdm;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.apdu.StatusWord;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequence;
import com.assaabloy.mobilekeys.api.internal.se.ApduSequenceResult;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.api.session.ApduSession;
import com.assaabloy.mobilekeys.cdm.ScriptException;
import com.assaabloy.mobilekeys.cdm.ScriptSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.List;

public class CdmScp02Session implements ScriptSession {

    public static final String SELECT = "SELECT";
    public static final String APDU = "APDU";
    public static final String CMD_DELIMITER = ",";
    /**
     * String.split takes a regular expression, so the pipe has to be escaped.
     */
    public static final String CMD_ARG_DELIMITER = "\\|";

    private final SecureElementApplet applet;
    /**
     * Set by openSession and kept across execute calls; it is closed after a flush or by an empty
     * script.
     */
    private ApduSession session;

    public CdmScp02Session(SecureElementApplet applet) {
        this.applet = applet;
    }

    @Override
    public String execute(String script) throws ScriptException {
        String result;
        if (script.isEmpty()) {
            closeSession();
            result = "";
        } else {
            result = handleScript(script);
        }
        return result;
    }

    private void closeSession() {
        if (session != null) {
            session.close();
        }
    }

    /**
     * With an empty queue this returns true and leaves the session open. Otherwise it sends the
     * batch, clears the queue and closes the session. It returns false when the last response had
     * an error status, which makes handleScript stop.
     */
    private boolean handlePendingApdus(ResultBuilder resultBuilder, ApduSequence apduSequence) {
        boolean processCommands = true;
        if (!apduSequence.isEmpty()) {
            processCommands = sendApdus(apduSequence, resultBuilder);
            apduSequence.clear();
            closeSession();
        }
        return processCommands;
    }

    // The script is a comma separated list of commands of the form NAME|VALUE
    private String handleScript(final String script) throws ScriptException {
        ResultBuilder resultBuilder = new ResultBuilder();
        String[] commands = script.split(CMD_DELIMITER);

        ApduSequence apduSequence = new ApduSequence();
        for (String command : commands) {
            // Every command needs a pipe, or arguments[1] is out of range. Names other than SELECT
            // and APDU are skipped. For example, "SELECT|x,APDU|c1,APDU|c2" yields the NO_ERROR
            // hex followed by the two response hex strings.
            String[] arguments = command.split(CMD_ARG_DELIMITER, 3);
            String commandName = arguments[0];
            String commandValue = arguments[1];
            if (commandName.equals(SELECT)) {
                if (!handlePendingApdus(resultBuilder, apduSequence)) {
                    break;
                }
                openSession(commandValue, resultBuilder);
            } else if (commandName.equals(APDU)) {
                // An APDU before any SELECT, or after the session was closed by a flush, throws.
                if (session == null || !session.isSessionOpen()) {
                    throw new ScriptException("Session not open");
                }
                apduSequence.addApdu(ApduCommand.parseHexString(commandValue));
            }
        }

        // Sends what was queued after the last SELECT; that session stays open for a later execute
        // call.
        sendApdus(apduSequence, resultBuilder);

        return resultBuilder.asString();
    }

    private void openSession(String aid, ResultBuilder resultBuilder) {
        if (session != null && session.isSessionOpen()) {
            session.close();
        }
        session = applet.openBasicSession(HexUtils.toBytes(aid));
        resultBuilder.appendResult(StatusWord.NO_ERROR.toHexString());
    }

    private boolean sendApdus(ApduSequence apduSequence, ResultBuilder resultBuilder) {
        boolean processNextCommand = true;
        if (!apduSequence.isEmpty()) {
            ApduSequenceResult apduSequenceResult = session.processApduSequence(apduSequence, false);
            List<ApduResponse> apduResults = apduSequenceResult.apduResults();
            for (final ApduResponse apduResult : apduResults) {
                resultBuilder.appendResult(apduResult.toHexString());
                // Each response overwrites the flag, so only the final response of the batch
                // decides whether processing continues.
                processNextCommand = !apduResult.isErrorStatus();
            }
        }
        return processNextCommand;
    }

    /**
     * Puts a comma only between entries, so a single result has no delimiter.
     */
    private static class ResultBuilder {
        private StringBuilder result;

        ResultBuilder() {
            result = new StringBuilder();
        }

        void appendResult(String resultString) {
            if (result.length() > 0) {
                result.append(CMD_DELIMITER);
            }
            result.append(resultString);
        }

        public String asString() {
            return result.toString();
        }
    }
}
