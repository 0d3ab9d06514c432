package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.StatusWord;

/**
 * Return type for Seos commands.
 *
 * @param <T> Data type
 */
public class CommandResult<T> {

    private final StatusWord statusWord;
    private final Status status;
    /**
     * A null payload means no data, and hasResponseData then reports false.
     */
    private T responseData;

    /**
     * Construct a command result without data payload.
     *
     * @param statusWord status word
     */
    public CommandResult(StatusWord statusWord) {
       this(statusWord, null);
    }

    /**
     * Construct a command result with data payload.
     *
     * @param statusWord status word
     * @param responseData data payload
     */
    public CommandResult(StatusWord statusWord, T responseData) {
       this.statusWord = statusWord;
       // Status is derived once here and never recomputed.
       this.status = toStatus(statusWord);
       this.responseData = responseData;
    }

    /**
     * Convert status word to status.
     */
    private static Status toStatus(StatusWord statusWord) {
        // Only a status word equal to NO_ERROR counts as success. Every other status word gives
        // FAILED.
        return StatusWord.NO_ERROR.equals(statusWord) ? Status.SUCCESS : Status.FAILED;
    }

    /**
     * @return Whether the result contains a payload
     */
    public boolean hasResponseData() {
        return responseData != null;
    }

    /**
     * @return Response payload from the command
     */
    public T responseData() {
        return responseData;
    }

    /**
     * @return Status derived from the status word
     */
    public Status status() {
        return status;
    }

    /**
     * @return Status word from the operation
     */
    public StatusWord statusWord() {
        return statusWord;
    }

    /**
     * Card operation status
     */
    public enum Status {
        /** The operation was successful */
        SUCCESS,
        /** The operation failed */
        FAILED
    }
}
