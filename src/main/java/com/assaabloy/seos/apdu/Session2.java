package com.assaabloy.seos.apdu;

import com.assaabloy.a.a.commands.CommandResult;
import com.assaabloy.a.a.commands.SeosCommand;
import com.assaabloy.seos.objects.SelectionResult;

/**
 * A session on the Seos
 *
 */
public interface Session2 {

    /**
     * @return true if open
     */
    boolean isOpen();

    /**
     * Close session.
     *
     */
    void close();

    /**
     * Execute a command.
     *
     * @param command command
     * @return command response
     */
    <T> CommandResult<T> execute(SeosCommand<T> command);

    /**
     * Select a new application on the Seos and authenticate again
     *
     * @param params parameters for establishing a session
     * @throws SessionException if selection or authentication fails
     */
    void reSelect(SessionParams params) throws SessionException;

    /**
     * Selection result
     * @return selection result
     */
    SelectionResult selectionResult();

}
