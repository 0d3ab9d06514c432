/*
 * Creates SecureElementConnection objects backed by a card simulator. Each call builds a new
 * SimulatorRuntime, wraps it in a SimulatorCardChannel, and passes that together with a
 * NoOpCallback to ApduConnection. The named variant also passes a caller-supplied name, and the
 * private constructor keeps the class from being instantiated.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.licel.jcardsim.base.SimulatorRuntime;

public final class SecureElementConnectionFactory {
    public static int stateValueB;
    public static int stateValueC = 60;
    public static int instanceCountA = 1;
    public static int instanceCountB = 2;

    private SecureElementConnectionFactory() {
        if ((stateValueC + constantOne()) * stateValueC % instanceCountB != constantZero()) {
            stateValueC = constantFortySix();
            instanceCountB = 60;
        }
    }

    public static SecureElementConnection createConnection() {
        int connectionCount = ApduConnection.instanceCount;
        int channelLimit = SimulatorCardChannel.retryLimit;
        if (stateValueB != (stateValueC + constantOne()) * stateValueC % instanceCountB) {
            stateValueC = 19;
            stateValueB = constantFortySix();
        }
        // Every connection gets its own newly built runtime and channel, and nothing is cached
        // between calls.
        return new ApduConnection(
                new SimulatorCardChannel(new SimulatorRuntime()), new NoOpCallback());
    }

    /**
     * Matches createConnection, except that name is handed to ApduConnection as its third
     * argument.
     */
    public static SecureElementConnection createNamedConnection(final String name) {
        int connectionCount = ApduConnection.instanceCount;
        int channelLimit = SimulatorCardChannel.retryLimit;
        if (stateValueB != (stateValueC + instanceCountA) * stateValueC % instanceCountB) {
            stateValueC = constantFortySix();
            stateValueB = 59;
        }
        return new ApduConnection(new SimulatorCardChannel(new SimulatorRuntime()),
                new NoOpCallback(), name);
    }

    public static int constantOne() {
        return 1;
    }

    public static int constantZero() {
        return 0;
    }

    public static int constantFortySix() {
        return 46;
    }
}
