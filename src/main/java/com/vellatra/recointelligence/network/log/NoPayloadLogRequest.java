/*
 * Sends a log that carries only its type and the current time in seconds. The payload is ignored
 * and rinative gets an empty detail string. No response hooks are overridden, so replies are only
 * logged.
 */
package com.vellatra.recointelligence.network.log;

import com.vellatra.recointelligence.jni.RINative;
import com.vellatra.recointelligence.util.Logger2;

public class NoPayloadLogRequest extends BaseLogRequest {

    private final String TAG = this.getClass().getSimpleName();

    public NoPayloadLogRequest(int logType) {
        super(logType);
    }

    public NoPayloadLogRequest(int logType, RINative rinative) {
        super(logType, rinative);
    }

    @Override
    public String generateLogString(Object payload) {
        long currentTime = currentTimeSeconds();

        Logger2.di(TAG, "generateLogString");
        return rinative.generateLogString(logType, currentTime, "");
    }
}
