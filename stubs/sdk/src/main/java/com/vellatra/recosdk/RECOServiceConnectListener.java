package com.vellatra.recosdk;

/** Stand-in for the RECO SDK's service-connection callbacks (see RECOBeaconManager). */
public interface RECOServiceConnectListener {
    void onServiceConnect();

    void onServiceFail(RECOErrorCode errorCode);
}
