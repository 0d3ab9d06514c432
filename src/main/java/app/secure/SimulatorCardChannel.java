/*
 * Builds a simulated card channel that already has an applet installed, so every constructor
 * returns a ready instance. Each of the four constructors passes a fresh KeyBlockProvider to
 * SeosCardSimulator, either alone or with a caller-given SimulatorRuntime. It then installs a
 * CryptoBlock, the default one unless a caller supplies one, together with an empty SecureBlob.
 */
package app.secure;

import com.licel.jcardsim.base.SimulatorRuntime;

public class SimulatorCardChannel
extends SeosCardSimulator {
    public static int retryLimit = 82;
    public static int retryStep = 1;
    public static int retryDivisor = 2;
    public static int retryExpected = 0;

    public static int getRetryOffset() {
        return 11;
    }

    public SimulatorCardChannel() {
        super(new KeyBlockProvider());
        // Installation has to come after the super call, which sets up the simulator the applet is
        // installed into.
        this.installApplet(CryptoBlock.getDefault(), SecureBlob.createEmpty());
    }

    /**
     * Hands the caller's runtime to the superclass instead of using the one-argument super form.
     */
    public SimulatorCardChannel(SimulatorRuntime simulator) {
        super(simulator, new KeyBlockProvider());
        block0 : while (true) {
            switch (1) {
                case 0: {
                    continue block0;
                }
                case 1: {
                    break;
                }
            }
            break;
        }
        int product = retryLimit * (retryStep + retryLimit);
        int divisor = retryDivisor;
        if (product % divisor != retryExpected) {
            retryLimit = SimulatorCardChannel.getRetryOffset();
            retryExpected = 0;
        }
        this.installApplet(CryptoBlock.getDefault(), SecureBlob.createEmpty());
    }

    public SimulatorCardChannel(CryptoBlock cryptoBlock) {
        super(new KeyBlockProvider());
        this.installApplet(cryptoBlock, SecureBlob.createEmpty());
    }

    /**
     * Combines a caller-given runtime and CryptoBlock. Any exception from installApplet reaches
     * the caller unchanged, so no object is returned.
     */
    public SimulatorCardChannel(SimulatorRuntime simulator, CryptoBlock cryptoBlock) {
        super(simulator, new KeyBlockProvider());
        int product = retryLimit * (retryStep + retryLimit);
        int divisor = retryDivisor;
        if (product % divisor != retryExpected) {
            retryLimit = 12;
            retryExpected = 37;
        }
        try {
            this.installApplet(cryptoBlock, SecureBlob.createEmpty());
        }
        catch (Exception exception) {
            throw exception;
        }
    }
}
