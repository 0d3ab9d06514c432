/*
 * Turns one SeosCommand into the C-APDUs to send, then folds the R-APDUs back into one
 * CommandResult. buildCommandApdus creates the command's APDUs, plus the extra steps of a
 * MultiStepCommand. It wraps each in secure messaging when a secure channel exists, splits data
 * longer than 255 bytes into chained APDUs, and records how many it made. appendAndDecryptResponse
 * is then called once per R-APDU in order: it buffers data and counts down until the last valid
 * response, when the buffer is checked, decrypted and parsed. buildCommandApdus must run first,
 * since it sets the counter and clears the buffer.
 */
package com.assaabloy.seos.apdu;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.apdu.StatusWord;
import com.assaabloy.seos.SeosException;
import com.assaabloy.a.a.commands.CommandResult;
import com.assaabloy.a.a.commands.MultiStepCommand;
import com.assaabloy.a.a.commands.SeosCommand;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.seos.secure.session.SecureSession;
import com.assaabloy.seos.secure.session.TagEntry;
import com.assaabloy.seos.secure.session.TagList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class builds C-APDUs.
 *
 */
class CommandExchange<T> {

    private static final Logger LOG = LoggerFactory.getLogger(CommandExchange.class);

    private final SelectionResult selectionResult;
    private final SecureSession secureChannel;
    private final boolean secureMessaging;
    private final SeosCommand<T> command;
    /**
     * Gathers the data of every R-APDU in the exchange, including chained and more-data chunks, so
     * a response split across APDUs is decrypted and parsed as one byte array.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
    /**
     * Valid-status responses still expected, set to the number of C-APDUs built; with three
     * chained APDUs, the third valid response completes the exchange.
     */
    private int pendingCount = 0;

    /**
     * Data read from the Seos
     */
    static class ExchangeResult<T> {

        private final CommandResult<T> response;
        private final boolean partial;

        /**
         * @param response command result
         * @param partial true if more responses are expected
         */
        public ExchangeResult(CommandResult<T> response, boolean partial) {
            this.response = response;
            this.partial = partial;
        }

        public boolean isPartial() {
            return partial;
        }

        public CommandResult<T> result() {
            return response;
        }
    }

    /**
     * Creates command exchange using command.
     *
     * @param command command
     * @param selectionResult selection result
     * @param secureChannel secure channel (null if not establish)
     * @param secureMessaging true if secure messaging flag, false otherwise
     */
    CommandExchange(SeosCommand<T> command, SelectionResult selectionResult, SecureSession secureChannel, boolean secureMessaging) {
        this.selectionResult = selectionResult;
        this.secureChannel = secureChannel;
        this.secureMessaging = secureMessaging;
        this.command = command;
    }

    /**
     * Called only when useSecureMessaging() holds, so secureChannel is non-null. The response MAC
     * is verified first; then the status word inside the tag list must equal the plain status, and
     * a missing status tag counts as a mismatch.
     */
    private void checkStatusWord(TagList responseTagList, StatusWord responseStatus) {
        secureChannel.verifyResponseMac(responseTagList);
        TagEntry securedStatus = responseTagList.getDataTag(TagList.TagType.STATUS_WORD);
        StatusWord securedStatusWord = null;
        if (securedStatus != null) {
            securedStatusWord = StatusWord.parse(securedStatus.getData());
        }
        if (securedStatusWord == null || !securedStatusWord.equals(responseStatus)) {
            throw new SeosException(
                "Secured status word does not match plain one" + ", " +
                    "secured: " + (securedStatusWord != null ? securedStatusWord.toHexString() : "null") + ", " +
                    "plain: " + responseStatus.toHexString());
        }
    }

    private byte[] decryptCryptogram(TagList responseTagList) {
        TagEntry crypto = responseTagList.getDataTag(TagList.TagType.CRYPTOGRAM);
        // A response without a cryptogram tag yields an empty array rather than null, so
        // parseResponse always gets bytes.
        return (crypto != null) ? secureChannel.decrypt(crypto.getData()) : new byte[0];
    }

    private boolean useSecureMessaging() {
        // Without authentication secureChannel is null, so APDUs go plain even when the session
        // flag is on; commands that do not support it are never wrapped.
        return secureMessaging && secureChannel != null && command.supportsSecureMessaging();
    }

    List<ApduCommand> buildCommandApdus() {
        List<ApduCommand> commands = new ArrayList<ApduCommand>();
        commands.add(command.createCommand(selectionResult));

        List<ApduCommand> commandsToSend = new ArrayList<ApduCommand>();

        if (command instanceof MultiStepCommand) {
            commands.addAll(((MultiStepCommand) command).createAdditionalCommands(selectionResult));
        }

        for (ApduCommand command : commands) {
            byte[] commandData;

            // Under secure messaging the bytes sent are the serialized tag list, so the chunking
            // below applies to the wrapped data.
            if (useSecureMessaging()) {
                final TagList commandTagList = secureChannel.createSecureData(
                    command.copyWithoutData(true, false),
                    command.getData(),
                    command.getLe());
                LOG.debug("Secure messaging command: {}", commandTagList);
                commandData = commandTagList.toByteArray();
            } else {
                commandData = command.getData();
            }

            if (commandData.length > 0) {
                ByteArrayInputStream buffer = new ByteArrayInputStream(commandData);

                // Cuts data into pieces of at most 255 bytes and marks all but the last as
                // chained; 600 bytes gives 255, 255 and 90, with the first two chained.
                while (buffer.available() > 0) {
                    byte[] data = new byte[Math.min(255, buffer.available())];
                    buffer.read(data, 0, data.length);

                    boolean isLAST = buffer.available() <= 0;
                    ApduCommand chunkedCommand = command.copyWithoutData(useSecureMessaging(), !isLAST);
                    chunkedCommand.setData(data); // limiting size to max 255 bytes
                    commandsToSend.add(chunkedCommand);
                }
                if (commandsToSend.size() > 1) {
                    LOG.debug("Creating {} chained C-APDUs to send {} bytes data", commandsToSend.size(), commandData.length);
                }
            } else {
                commandsToSend.add(command);
            }
        }
        // Counting the chunked APDUs, not the logical commands, lets appendAndDecryptResponse tell
        // when the last response has come; the fresh buffer drops data from any earlier build.
        pendingCount = commandsToSend.size();
        responseBuffer = new ByteArrayOutputStream();
        return commandsToSend;
    }

    /**
     * Appends data to exchange and returns exchange result, loosely coupled with
     * R-APDUs received from Seos.
     *
     * @param response R-APDU
     * @return exchange result based on current state
     */
    public ExchangeResult<T> appendAndDecryptResponse(final ApduResponse response) {
        ExchangeResult<T> exchangeResult;
        if (response.hasData()) {
            // Data is buffered before the status check, so the payload of a more-data response is
            // kept and joined to the chunk fetched after it.
            responseBuffer.write(response.data(), 0, response.data().length);
        }
        // A non-valid status does not count down pendingCount. The result holds only the status
        // and is partial only for a more-data status, so ApduSession2 can fetch the rest with GET
        // RESPONSE.
        if (!response.isValidStatus()) {
            exchangeResult = new ExchangeResult<T>(
                new CommandResult<T>(response.status()), response.isMoreDataStatus());
        } else {
            pendingCount--;
            // Only the response that brings the count to zero parses the buffer; earlier valid
            // ones, such as chained-command acknowledgements, return a partial status-only result.
            if (pendingCount <= 0) {
                byte[] responseData;
                if (useSecureMessaging()) {
                    final TagList responseTagList = TagList.parseFromBytes(responseBuffer.toByteArray());
                    LOG.debug("Secure messaging response: {}", responseTagList);

                    checkStatusWord(responseTagList, response.status());
                    responseData = decryptCryptogram(responseTagList);

                    if (responseData.length > 0) {
                        // decrypted data stays out of the log
                        LOG.debug("Plain response data: {} bytes", responseData.length);
                    }
                } else {
                    responseData = responseBuffer.toByteArray();
                }
                T response_data = command.parseResponse(responseData);
                exchangeResult = new ExchangeResult<T>(
                    new CommandResult<T>(response.status(), response_data), false);
            } else {
                exchangeResult = new ExchangeResult<T>(
                    new CommandResult<T>(response.status()), true);
            }
        }

        return exchangeResult;
    }

}
