/*
 * Handles the program's own broadcast actions: opening the store review page, opening the invite
 * or purchase-list screen, and checking whether a reservation has finished. onReceive chooses a
 * path by action name. The purchase check posts the stored user key to the reserve-list endpoint
 * and looks for the given purchase key. If the reservation is not yet complete it schedules at
 * most one further check through HottelUtil.registerPurchaseCheck, and that check comes back
 * through this receiver.
 */
package com.elterio.me.hottel;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elterio.me.hottel.activity.MainActivity;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.PurchaseList;
import com.elterio.me.hottel.server.Reservation;
import com.elterio.me.hottel.server.VersionRequest;

public class HottelBroadcastReceiver extends BroadcastReceiver {

    private void openReviewPage(Context context) {
        // 아래는 구글 플레이 샵으로 이동하는 코드.
        NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        noti.cancel(12301);

        // Stores 50 under review_check before the store page opens.
        HottelUtil.createPreference(context).setPreferences("review_check", 50);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elterio.me.hottel"));
        // NEW_TASK is required because a receiver's Context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Only passes its arguments to checkReservationComplete.
     */
    private void retryPurchaseCheck(Context context, final int checkCount, final String purchaseKey) {
        checkReservationComplete(context, checkCount, purchaseKey);
    }

    private void openInviteScreen(Context context) {
        NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        noti.cancel(12302);

        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK clears any existing task, so MainActivity starts fresh
        // and reads the invite_friend extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("invite_friend", true);

        context.startActivity(intent);
    }

    /**
     * Runs asynchronously on the Volley queue. If any reservation whose id matches purchaseKey,
     * ignoring case, is complete, the user is notified and the scan stops.
     */
    private void checkReservationComplete(final Context context, final int checkCount, final String purchaseKey) {
        String userKey = HottelUtil.getPreference().getStringPreferences("user_key", "");

        VersionRequest requestBody = new VersionRequest(userKey);

        GsonRequest reserveListRequest = new GsonRequest<PurchaseList>(Request.Method.POST,
                HottelServerApi.getUrlHottelReserveList(), PurchaseList.class, null, null, HottelServerApi.getGson().toJson(requestBody),
                new Response.Listener<PurchaseList>() {
                    @Override
                    public void onResponse(PurchaseList response) {
                        for (Reservation obj : response.getPurchase()) {
                            if (obj.getId().equalsIgnoreCase(purchaseKey) && obj.isReservationComplete()) {
                                HottelUtil.notificationPurchase(context);
                                return;
                            }
                        }

                        // Only count 1 reschedules, and the new check carries 2. So a check made
                        // with count 1 then 2 stops after the second miss, and a missing extra
                        // (count 0) never retries. A network error only logs and does not retry.
                        if (checkCount == 1) { // 1 번만 다시 재시도한다.
                            HottelUtil.registerPurchaseCheck(context, checkCount + 1, purchaseKey);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.e(Logger2.LogLevel.U, "reserveListRequest onErrorResponse " + error.toString());

                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    Logger2.v(Logger2.LogLevel.U, "reserveListRequest VolleyError " + response.statusCode);
                }
            }
        });

        // The reserve-list tag lets these requests be cancelled as a group through
        // cancelPendingRequests.
        GlobalApplication.getInstance().addToRequestQueue(reserveListRequest, HottelServerApi.getTagReserveList());
    }

    private void openPurchaseList(Context context) {
        NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        noti.cancel(12303);

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("purchase_list", true);

        context.startActivity(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger2.e(Logger2.LogLevel.U, "HottelBroadcastReceiver onReceive " + action);

        // Actions are compared ignoring case. A broadcast with no action, or with one not listed
        // here, is dropped.
        if (action == null) return;

        if (action.equalsIgnoreCase(HottelUtil.ACTION_REVIEW)) {
            openReviewPage(context);
        } else if (action.equalsIgnoreCase(HottelUtil.ACTION_INVITE)) {
            openInviteScreen(context);
        } else if (action.equalsIgnoreCase(HottelUtil.ACTION_PURCHASE_CHECK)) {
            int checkCount = intent.getIntExtra("check_count", 0);
            String purchaseKey = intent.getStringExtra("purchase_key");

            // A purchase check without purchase_key is ignored, because there would be nothing to
            // match.
            if (purchaseKey != null) {
                retryPurchaseCheck(context, checkCount, purchaseKey);
            }
        } else if (action.equalsIgnoreCase(HottelUtil.ACTION_PURCHASE_COMPLETE)) {
            openPurchaseList(context);
        }
    }
}
