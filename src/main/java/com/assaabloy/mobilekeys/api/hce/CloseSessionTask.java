package com.assaabloy.mobilekeys.api.hce;

import android.os.AsyncTask;

import com.assaabloy.mobilekeys.api.MobileKeysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes an HCE reader session in the background, then on the main thread tells the service the
 * session ended with the given deactivation reason and asks the API to schedule a readback.
 */
class CloseSessionTask extends AsyncTask<HceSessionHandler, Void, Boolean> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloseSessionTask.class);
    private final int reason;
    private final SeosNfcService service;

    public CloseSessionTask(SeosNfcService service, int reason) {
        this.service = service;
        this.reason = reason;
    }

    @Override
    protected Boolean doInBackground(HceSessionHandler... sessions) {
        // Only the first handler passed is used; a null or already closed one gives false, so no
        // callback fires.
        HceSessionHandler session = sessions[0];
        if (session == null || session.isClosed()) {
            return false;
        }
        session.close();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean closedSession) {
        if (closedSession) {
            this.service.onSessionClosed(reason);
            try {
                this.service.getMobileKeysApi().scheduleReadback();
            } catch (MobileKeysException e) {
                // A failed readback schedule is only logged; the close has already been reported.
                LOGGER.warn("Failed to schedule readback: ", e);
            }
        }
    }
}
