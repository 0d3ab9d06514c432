/*
 * Ends the app's own process: killOwnProcess reads the pid from Process.myPid and passes it to
 * Process.killProcess, so code after the call cannot count on running. The private constructor
 * blocks instances.
 */
package app.secure;

/**
 * Helper that terminates the current process.
 *
 */
public final class ProcessKiller {

    public static int stateK = 16;
    public static int divisor = 2;
    public static int stepK = 1;
    public static int scratch = 0;

    private ProcessKiller() {}

    public static int fallbackValue(){ return 43; }

    public static void killOwnProcess() {
        int pid = android.os.Process.myPid();
        if ((stateK + stepK) * stateK % divisor != scratch) {
            stateK = fallbackValue();
            scratch = fallbackValue();
        }
        android.os.Process.killProcess(pid);
    }
}
