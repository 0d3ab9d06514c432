/*
 * Gson fills the one field from the reply's "pkey" key; the getter returns null when the key is
 * absent.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to the payment check: the key of the pending purchase.
 */
public class PaymentKeyResponse {

    @SerializedName("pkey")
    @Expose
    private String paymentKey;

    public String getPaymentKey() {
        return paymentKey;
    }
}
