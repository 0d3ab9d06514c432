package com.vellatra.recosdk;

/** Stand-in for the RECO SDK's error codes (see RECOBeaconRegion). */
public enum RECOErrorCode {
    SERVICE_NOT_CONNECTED, BLUETOOTH_NOT_SUPPORTED
}
