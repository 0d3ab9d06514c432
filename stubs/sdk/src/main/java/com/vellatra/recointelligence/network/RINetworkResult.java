package com.vellatra.recointelligence.network;

/** Stand-in (see jni.RINative) for the result the RECO native library reads from a log server reply; data is the reply's JSON value. */
public class RINetworkResult {
    private final int code;
    private final int logType;
    private final Object data;

    public RINetworkResult(int code, int logType, Object data) {
        this.code = code;
        this.logType = logType;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public int getLogType() {
        return logType;
    }

    public Object getData() {
        return data;
    }
}
