/*
 * Base for per-type log requests. A subclass encodes its payload through rinative into the string
 * that gets sent, and generateResponseHandler wraps that string with the payload and listener in a
 * ResponseHandler. One instance serves every request of its type, so per-request state lives only
 * in the handler. On success the reply's result field is resolved by rinative and handed to
 * processResponse; on HTTP failure handleFailure runs, and both hooks only log unless a subclass
 * overrides them to reach the listener.
 */
package com.vellatra.recointelligence.network.log;

import com.vellatra.recointelligence.jni.RINative;
import com.vellatra.recointelligence.network.RINetworkResult;
import com.vellatra.recointelligence.network.ResponseListener;
import com.vellatra.recointelligence.util.Logger2;
import com.vellatra.request.HttpError;
import com.vellatra.request.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLogRequest {

    /**
     * getClass() returns the concrete subclass, so log lines from this base carry the subclass
     * name.
     */
    private final String TAG = this.getClass().getSimpleName();
    protected int logType;
    protected RINative rinative;

    private class ResponseHandler implements RequestCallback {

        private String logString;
        private Object payload;
        private ResponseListener listener;

        public ResponseHandler(String logString, Object payload, ResponseListener listener) {
            this.logString = logString;
            this.payload = payload;
            this.listener = listener;
        }

        @Override
        public void onFailure(HttpError errorCode) {
            Logger2.de(TAG, "onFailure - HTTP request");
            handleFailure(payload, listener);
        }

        /**
         * Parses the body, reads its string field result and resolves it with the type and the
         * sent logString. A null result is dropped silently, a nonzero code is only logged, and
         * only code 0 goes on. A body that is not JSON or lacks result is caught and only logged.
         */
        @Override
        public void onSuccess(String response) {
            Logger2.di(TAG, "onSuccess");
            Logger2.di(TAG, "Response: " + response);

            try {
                JSONObject responseJson = new JSONObject(response);
                String result = responseJson.getString("result");
                RINetworkResult rinr = rinative.resolveResponseResult(logType, logString, result);

                if (rinr != null) {
                    Logger2.di(TAG, "code = " + rinr.getCode() + " type = " + rinr.getLogType() + " data = " + rinr.getData());

                    if (rinr.getCode() != 0) {
                        Logger2.e(TAG, "Error during handling network response. Code: " + rinr.getCode());
                    } else {
                        // With no payload the listener is not passed on either: handleResult calls
                        // processResponse with both set to null.
                        if (payload == null) {
                            handleResult(rinr);
                        } else {
                            processResponse(rinr, payload, listener);
                        }
                    }
                }
            } catch (JSONException e) {
                Logger2.e(TAG, "Error in JSON object");
                e.printStackTrace();
            }
        }
    }

    public BaseLogRequest(int logType) {
        this(logType, RINative.getInstance());
    }

    public BaseLogRequest(int logType, RINative rinative) {
        this.logType = logType;
        this.rinative = rinative;
    }

    /**
     * Whole seconds, truncated, so 1999 ms gives 1.
     */
    protected long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    protected void handleResult(RINetworkResult rinr) {
        processResponse(rinr, null, null);
    }

    protected void processResponse(RINetworkResult rinr, Object payload, ResponseListener listener) {
        Logger2.di(TAG, "processResponse");
    }

    protected void handleFailure(Object payload, ResponseListener listener) {
        Logger2.di(TAG, "handleFailure");
    }

    public abstract String generateLogString(Object payload);

    public RequestCallback generateResponseHandler(String logString, Object payload, ResponseListener listener) {
        Logger2.di(TAG, "generateResponseHandler");

        return new ResponseHandler(logString, payload, listener);
    }
}
