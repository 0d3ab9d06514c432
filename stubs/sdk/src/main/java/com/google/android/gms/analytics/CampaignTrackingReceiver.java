package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Stand-in for Google Analytics' install-referrer receiver: an analytics service, so it records nothing. */
public class CampaignTrackingReceiver extends BroadcastReceiver {
    /**
     * The library forwards this broadcast's install referrer to campaign tracking; here the intent
     * is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
