/*
 * Maps each log type from 0 to 7 to a single shared request object and forwards string generation
 * and callback creation to it. A type with no entry gives null from both calls, which
 * RequestSender treats as a failed log. The one factory instance is created lazily, on first use.
 */
package com.vellatra.recointelligence.network.log;

import android.util.SparseArray;

import com.vellatra.recointelligence.network.ResponseListener;
import com.vellatra.request.RequestCallback;

public class LogRequestFactory {

    private static LogRequestFactory instance = null;
    /**
     * The keys match the logType each object is built with, so a handler's own logType equals its
     * lookup key.
     */
    private SparseArray<BaseLogRequest> handlers = new SparseArray<BaseLogRequest>();

    private LogRequestFactory() {
        handlers.put(0, new DefaultLogRequest(0));
        handlers.put(1, new DeviceInfoLogRequest(1));
        handlers.put(2, new RegionLogRequest(2));
        handlers.put(3, new RegionStateLogRequest(3));
        handlers.put(4, new RegionListLogRequest(4));
        handlers.put(5, new InfoLogRequest(5));
        handlers.put(6, new RegionInfoLogRequest(6));
        handlers.put(7, new NoPayloadLogRequest(7));
    }

    private BaseLogRequest getHandler(int logType) {
        return handlers.get(logType, null);
    }

    /**
     * The outer check skips locking once the factory exists. The inner check keeps two threads
     * that both saw null from building two factories.
     */
    public static LogRequestFactory getInstance() {
        if (instance == null) {
            synchronized (LogRequestFactory.class) {
                if (instance == null) {
                    instance = new LogRequestFactory();
                }
            }
        }

        return instance;
    }

    public String generateLogString(int logType, Object payload) {
        BaseLogRequest handler = getHandler(logType);

        return handler != null ? handler.generateLogString(payload) : null;
    }


    public RequestCallback generateResponseHandler(int logType, String logString, Object data, ResponseListener listener) {
        BaseLogRequest handler = getHandler(logType);

        return handler != null ? handler.generateResponseHandler(logString, data, listener) : null;
    }
}
