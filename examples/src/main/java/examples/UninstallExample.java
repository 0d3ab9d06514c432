/*
 * Walks through an asynchronous uninstall from start to finish. The steps are endpoint setup with
 * an invitation code, the key server queuing an uninstall, an endpoint update that reaches the
 * SIM's uninstall, the acknowledgement, a further update, and a repeated acknowledgement whose
 * error code is printed. The SIM subclass keeps the parameters that the library passes to
 * uninstall, so the later acknowledgement can use them. Each library call is paired with a Result
 * whose await blocks the calling thread until a callback arrives, which is why run must stay off
 * the main thread that delivers those callbacks.
 */
package examples;

import android.content.Context;

import com.assaabloy.mobilekeys.api.AndroidMobileKeysFactory;
import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.AsynchronousUninstallHelper;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.se.connection.simalliance.SimAllianceConnection;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

import java.util.concurrent.CountDownLatch;

import stubs.tsm.TsmServer;

/**
 * Uninstall on a SIM whose operator removes the Seos applet later, over the air: the key server's
 * uninstall command hands the SIM its acknowledgement, and once the applet is gone the caller sends it
 * with AsynchronousUninstallHelper.acknowledgeUninstall to the key server (here its stand-in, at the
 * library's tsm.url setting).
 */
public class UninstallExample {

    static class OperatorManagedSim extends SimAllianceConnection {
        /**
         * Null until the library calls uninstall; acknowledgeUninstall reads it, so the
         * endpointUpdate before it must already have reached uninstall.
         */
        AsynchronousUninstallParameters pending;

        OperatorManagedSim(Context context) {
            super(context);
        }

        @Override
        public UninstallResult uninstall(AsynchronousUninstallParameters parameters) {
            // Nothing is removed here; the parameters are only kept, and ASYNCHRONOUS reports that
            // removal completes later.
            pending = parameters;
            return UninstallResult.ASYNCHRONOUS;
        }
    }

    /** Waits for the library's callback, which comes on the main thread. */
    static class Result implements MobileKeysCallback {
        /**
         * Has a single count, so either callback releases await; each Result therefore serves
         * exactly one transaction.
         */
        final CountDownLatch done = new CountDownLatch(1);
        MobileKeysException failure;

        @Override
        public void handleMobileKeysTransactionCompleted() {
            done.countDown();
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException e) {
            failure = e;
            done.countDown();
        }

        String await() throws InterruptedException {
            done.await();
            // failure stays null on success, so the text is "done" unless
            // handleMobileKeysTransactionFailed ran; the latch makes the callback thread's write
            // visible here.
            return failure == null ? "done" : "failed, error code " + failure.getErrorCode();
        }
    }

    /** Runs off the main thread. */
    public static void run(Context context) throws Exception {
        TsmServer keyServer = new TsmServer(18443);
        try {
            OperatorManagedSim sim = new OperatorManagedSim(context);
            AndroidMobileKeysFactory factory = AndroidMobileKeysFactory.initialize(context, new ApiConfiguration.ApiConfigurationBuilder()
                    .setApplicationId("AAH-HOT").setApplicationDescription("Mobile keys example").setUseHce(true).build());
            factory.selectSecureElement(new SecureElement(sim, true));
            MobileKeys mobileKeys = factory.getMobileKeys();
            String invitationCode = "0EXA-MPLE-UNIN-STAL";
            Result setup = new Result();
            mobileKeys.endpointSetup(setup, invitationCode);
            System.out.println("endpointSetup: " + setup.await());

            // Queues an uninstall for this invitation code on the key server; the next
            // endpointUpdate carries it to the SIM's uninstall.
            keyServer.uninstall(invitationCode);
            Result update = new Result();
            mobileKeys.endpointUpdate(update, null);
            System.out.println("endpointUpdate, the key server's uninstall handed to the SIM: " + update.await());
            AsynchronousUninstallHelper.acknowledgeUninstall(sim.pending);
            // The regular expression drops everything from the first '?', so the URL is printed
            // without its query string.
            System.out.println("acknowledgeUninstall: PUT " + sim.pending.content() + " to " + sim.pending.url().replaceAll("\\?.*", ""));

            Result after = new Result();
            mobileKeys.endpointUpdate(after, null);
            System.out.println("endpointUpdate after the acknowledgement: " + after.await());
            try {
                // Sends the same parameters a second time; the error code is printed only if the
                // library throws, and a normal return prints nothing.
                AsynchronousUninstallHelper.acknowledgeUninstall(sim.pending);
            } catch (MobileKeysException e) {
                System.out.println("acknowledgeUninstall again: " + e.getErrorCode());
            }
        } finally {
            // Stopped in the finally block, so the port is released even when a step throws.
            keyServer.stop();
        }
    }
}
