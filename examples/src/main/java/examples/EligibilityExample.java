/*
 * Prints the device's eligibility three ways: first checked against the statistics server while it
 * runs, then the offline defaults, then a second check after the server has stopped, whose
 * DeviceEligibilityException message is printed. The server is stopped in the finally block, so
 * the third call sees it down even when the first check throws.
 */
package examples;

import android.content.Context;

import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.DeviceEligibilityException;

import stubs.examples.StatisticsServer;

/**
 * Device eligibility: how well this device opens doors over NFC and BLE, from the statistics server
 * (its address is the library's statistics.properties setting), and the defaults when offline.
 */
public class EligibilityExample {

    public static void run(Context context) throws Exception {
        StatisticsServer server = new StatisticsServer(18090);
        try {
            print("checkEligibility", DeviceEligibility.checkEligibility(context));
        } finally {
            server.stop();
        }
        print("defaultEligibility", DeviceEligibility.defaultEligibility(context));
        try {
            // This is the same call as above, now with the server stopped; only a thrown exception
            // prints anything, and a normal return prints nothing.
            DeviceEligibility.checkEligibility(context);
        } catch (DeviceEligibilityException e) {
            System.out.println("checkEligibility with the server down: " + e.getMessage());
        }
    }

    private static void print(String call, DeviceEligibility eligibility) {
        System.out.println(call + ": nfc " + eligibility.nfcVerified() + ", tap " + eligibility.supportsTap()
                + ", twist and go " + eligibility.supportsTwistAndGo() + ", BLE opening types " + eligibility.verifiedBleOpeningTypes()
                + ", RSSI sensitivity " + eligibility.recommendedRssiSensitivity());
    }
}
