/*
 * Process-wide wrapper around the Mobile Keys SDK. It creates the MobileKeys instance once, runs
 * the SDK startup transaction only until it first succeeds, and produces one-time passwords for a
 * given key. Callers get the shared instance from getInstance and should complete
 * applicationStartup before other SDK work.
 */
package com.elterio.me.hottel.bluetooth;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.SoftAndroidMobileKeysFactory;
import com.assaabloy.mobilekeys.api.session.MobileKeySession;
import com.assaabloy.mobilekeys.api.session.SeosSession;
import com.elterio.me.hottel.logging.LogHub;

public final class MobileKeysManager {

    private final MobileKeys mobileKeys;
    private static MobileKeysManager instance;
    private boolean startupDone = false;

    private static final LogHub logger = LogHub.INSTANCE;

    /**
     * Synchronized so concurrent first calls build only one instance. The application context is
     * used because the instance lasts as long as the process.
     */
    public static synchronized MobileKeysManager getInstance(Context context) {
        if (instance == null) {
            instance = new MobileKeysManager(context.getApplicationContext());
        }
        return instance;
    }

    private MobileKeysManager(Context context) {
        // Configures the SDK with this app's identifier and description, with HCE turned off.
        SoftAndroidMobileKeysFactory mobileKeysFactory = SoftAndroidMobileKeysFactory.initialize( context,
		        new ApiConfiguration.ApiConfigurationBuilder()
                        .setApplicationId("AAH-HOT")
                        .setApplicationDescription("ASSA ABLOY Mobile Keys Hottel Implementation")
                        .setUseHce(false)
                        .build()
        );

        try {
            mobileKeys = mobileKeysFactory.getMobileKeys();
        }
        catch( MobileKeysException e) {
            String message = "Fatal error while initializing mobile keys, error code: " + e.getErrorCode();
            logger.addLogEntry(getClass(), message);
            throw new IllegalStateException(message, e);
        }
    }

    /**
     * On later calls after a success the callback runs at once, on the caller's thread; otherwise
     * the SDK transaction is started and its result is passed on.
     */
    public void applicationStartup(final MobileKeysCallback callback) throws MobileKeysException {
        if (startupDone) {
            callback.handleMobileKeysTransactionCompleted();
        }
        else {
            logger.addLogEntry(this.getClass(), "Application startup initialized");

            mobileKeys.applicationStartup(
                    new MobileKeysCallback() {
                        @Override
                        public void handleMobileKeysTransactionCompleted() {
                            // Set only on success, so after a failure the next call starts the
                            // transaction again.
                            startupDone = true;
                            logger.addLogEntry(MobileKeysManager.this.getClass(), "Application startup finished");
                            callback.handleMobileKeysTransactionCompleted();
                        }

                        @Override
                        public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                            callback.handleMobileKeysTransactionFailed(e);
                        }
                    },
                    null);
        }
    }

    /**
     * Opens a Seos session, then a key session for the key's identifier, and reads an HOTP of
     * length 6. Returns null if the SDK throws.
     */
    public String generateOtp(MobileKey key) {
        SeosSession seosSession = null;
        MobileKeySession mobileKeySession = null;
        try {
            seosSession = mobileKeys.openSeosSession();
            mobileKeySession = seosSession.openMobileKeySession(key.getIdentifier());
            String otp = mobileKeySession.getHotp(6);
            logger.addLogEntry(getClass(), "Received OTP");
            return otp;
        } catch (MobileKeysException ex ) {
            logger.addLogEntry(getClass(), "Failed to generate OTP: " + ex.getErrorCode());
        } finally {
            // The key session is closed before the Seos session it was opened from, on both the
            // success and failure paths.
            if (mobileKeySession != null) {
                mobileKeySession.close();
            }
            if (seosSession != null) {
                seosSession.close();
            }
        }
        return null;
    }

    public MobileKeys getApiInstance() {
        return mobileKeys;
    }
}
