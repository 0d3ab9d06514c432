/*
 * Ignores the payload it is given. It has rinative build the log string from the log type, the
 * current time in seconds and an empty payload string.
 */
package com.vellatra.recointelligence.network.log;

/** Log type 0: a log with no payload, like NoPayloadLogRequest. */
public class DefaultLogRequest extends BaseLogRequest {

    public DefaultLogRequest(int logType) {
        super(logType);
    }

    @Override
    public String generateLogString(Object payload) {
        return rinative.generateLogString(logType, currentTimeSeconds(), "");
    }
}
