/*
 * Records in-app purchases as Facebook app events through one shared logger. createInstance must
 * run once with a Context before getInstance is useful; purchased then builds the event parameters
 * from a Hotel and sends the event at once.
 */
package com.elterio.me.hottel;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

public class FacebookPurchaseLogger {

    /**
     * Stays null until createInstance is first called, so getInstance returns null before that.
     */
    private static FacebookPurchaseLogger instance;

    private AppEventsLogger logger;

    private FacebookPurchaseLogger(Context context) {
        logger = AppEventsLogger.newLogger(context);
    }

    /**
     * Activates the app and builds the logger only on the first call; later calls return the same
     * object and ignore their Context.
     */
    public static FacebookPurchaseLogger createInstance(Context context) {
        if (instance == null) {
            AppEventsLogger.activateApp(context);
            instance = new FacebookPurchaseLogger(context);
        }

        return instance;
    }

    public static FacebookPurchaseLogger getInstance() {
        return instance;
    }

    /**
     * A hotel purchase carries the hotel id, while any other purchase carries the coin amount
     * under the description key. The charge is the event's value, and flush sends it without
     * waiting for the next batch.
     */
    public void purchased(Hotel h) {
        Bundle param = new Bundle();
        param.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, h.getType());

        if (h.isPurchaseHotel()) {
            param.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, h.getId());
        } else {
            param.putLong(AppEventsConstants.EVENT_PARAM_DESCRIPTION, h.getCoin());
        }

        logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, h.getCharge(), param);

        logger.flush();
    }
}
