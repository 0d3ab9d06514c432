package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.seos.objects.SelectionResult;

import java.util.List;

/**
 * A command which is composed of multiple commands.
 */
public interface MultiStepCommand<T> extends SeosCommand<T> {
    /**
     * Create additional commands for the command.
     *
     * @param selectionResult The selection result
     * @return A list of additional commands
     */
    List<ApduCommand> createAdditionalCommands(SelectionResult selectionResult);
}
