/*
 * Logs a single BeaconRegionInfo: its JSON form is encoded by rinative with the type and the
 * current time in seconds. Replies reach only the base hooks, which only log.
 */
package com.vellatra.recointelligence.network.log;

import com.vellatra.recointelligence.jni.RINative;
import com.vellatra.recointelligence.model.BeaconRegionInfo;
import com.vellatra.recointelligence.util.Logger2;

public class RegionLogRequest extends BaseLogRequest {

    private final String TAG = this.getClass().getSimpleName();

    public RegionLogRequest(int logType) {
        super(logType);
    }

    public RegionLogRequest(int logType, RINative rinative) {
        super(logType, rinative);
    }

    /**
     * The payload must be a BeaconRegionInfo. Any other type, or null, throws before anything is
     * sent.
     */
    @Override
    public String generateLogString(Object payload) {
        long currentTime = currentTimeSeconds();
        String logString = ((BeaconRegionInfo) payload).toJSONString();

        Logger2.di(TAG, "generateLogString, logString: " + logString);
        return rinative.generateLogString(logType, currentTime, logString);
    }
}
