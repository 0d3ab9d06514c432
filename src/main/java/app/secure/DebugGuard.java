/*
 * checkDebugger must be called before each read that it guards; it returns normally when no
 * debugger is attached, and otherwise calls ProcessKiller.killOwnProcess.
 */
package app.secure;

import android.os.Debug;

/**
 * Guards every read of the soft secure element's keys and stored data: with a debugger attached the
 * process is ended before anything is read.
 */
public final class DebugGuard {

    private DebugGuard() {
    }

    public static void checkDebugger() {
        if (Debug.isDebuggerConnected()) {
            ProcessKiller.killOwnProcess();
        }
    }
}
