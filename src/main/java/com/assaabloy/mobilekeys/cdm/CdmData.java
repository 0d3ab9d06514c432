/*
 * Serializable holder that pairs a CdmType with a string payload and a transaction id; the
 * no-argument constructor and setters let it be built empty and filled in later.
 */
package com.assaabloy.mobilekeys.cdm;

import java.io.Serializable;

public class CdmData implements Serializable {
    private CdmType type;
    private String payload;
    private String transactionUid;

    public CdmData() {
    }

    /**
     * The requestId argument is stored as transactionUid and comes back from getTransactionUid.
     */
    public CdmData(CdmType type, String payload, String requestId) {
        this.type = type;
        this.payload = payload;
        this.transactionUid = requestId;
    }

    public String getPayload() {
        return payload;
    }

    public String getTransactionUid() {
        return transactionUid;
    }

    public CdmType getType() {
        return type;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setTransactionUid(String transactionUid) {
        this.transactionUid = transactionUid;
    }

    public void setType(CdmType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // The output includes the full payload text.
        return "type:" + type + ", " + "payload:" + payload + ", " + "transactionUid:" + transactionUid;
    }
}
