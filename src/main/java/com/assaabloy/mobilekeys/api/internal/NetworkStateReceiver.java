/*
 * Listens for connectivity-change broadcasts and, when the active network is available and
 * connected, asks the mobile keys API to schedule a readback from a background thread. register
 * subscribes the receiver and setMobileKeys supplies the API; until the API is set, broadcasts are
 * logged and ignored.
 */
package com.assaabloy.mobilekeys.api.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkStateReceiver.class);

    private MobileKeys mobileKeys;

    /**
     * Calls scheduleReadback off the main thread; a MobileKeysException, such as API_IS_BUSY, is
     * only logged at debug level.
     */
    private class AsyncReadback extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mobileKeys.scheduleReadback();
            } catch (MobileKeysException e) {
                LOGGER.debug("Could not schedule readback on network available: ", e);
            }
            return null;
        }
    }

    /**
     * False when there is no active network; otherwise that network must be both available and
     * connected.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null  && networkInfo.isAvailable()  && networkInfo.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mobileKeys == null) {
            LOGGER.debug("Mobile Keys not available");
            return;
        }

        if (isNetworkAvailable(context)) {
            LOGGER.debug("Network available.");
            // A new task is created for each broadcast, since an AsyncTask instance can run only
            // once.
            new AsyncReadback().execute();
        } else {
            LOGGER.debug("Network not available.");
        }
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction( "android.net.conn.CONNECTIVITY_CHANGE" );
        context.registerReceiver(this, filter);
    }

    public void setMobileKeys(MobileKeys mobileKeys) {
        this.mobileKeys = mobileKeys;
    }
}
