/*
 * Passes every broadcast it receives, with the same Context and Intent, first to Google Analytics
 * campaign tracking and then to Branch's install listener, so both record the same referrer.
 */
package com.elterio.me.hottel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import io.branch.referral.InstallListener;

public class ReferrerCatcher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new CampaignTrackingReceiver().onReceive(context, intent);
        new InstallListener().onReceive(context, intent);
    }
}
