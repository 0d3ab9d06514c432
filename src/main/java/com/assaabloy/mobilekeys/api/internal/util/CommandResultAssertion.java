package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.a.a.commands.CommandResult;
import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to check if seos commands are successful (result is not FAILED)
 */
public final class CommandResultAssertion {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandResultAssertion.class);

    private CommandResultAssertion() {
    }

    /**
     * @param commandResult seos invocation result
     * @param commandName name of the seos command (used to build exception)
     * @throws MobileKeysException command result is FAILED
     */
    public static void assertSuccess(CommandResult commandResult, String commandName)
        throws MobileKeysException {
        // Only FAILED throws; every other status passes.
        if (commandResult.status() == CommandResult.Status.FAILED) {
            // This overload writes to standard output; the overload taking loggingClass goes
            // through SLF4J instead.
            System.out.println(commandName
                + " failed with StatusWord: "
                + ((commandResult.statusWord() != null) ? commandResult.statusWord().toHexString() : "unknown"));
            throw new MobileKeysException(
                MobileKeysErrorCode.fromStatusWord(commandResult.statusWord()),
                null,
                commandResult.statusWord()
            );
        }
    }

    /**
     * @param commandResult seos invocation result
     * @param commandName name of the seos command (used to build exception)
     * @param loggingClass  command caller class (used for logging purposes)
     * @throws MobileKeysException command result is FAILED
     */
    public static void assertSuccess(CommandResult commandResult, String commandName, Class loggingClass)
        throws MobileKeysException {
        if (commandResult.status() == CommandResult.Status.FAILED) {
            // Prefixed with the caller's simple class name so the warning shows where the command
            // came from.
            LOGGER.warn(loggingClass.getSimpleName() + ": " +
                commandName
                + " failed with StatusWord: "
                + ((commandResult.statusWord() != null) ? commandResult.statusWord().toHexString() : "unknown"));
            throw new MobileKeysException(
                MobileKeysErrorCode.fromStatusWord(commandResult.statusWord()),
                null,
                commandResult.statusWord()
            );
        }
    }
}
