/*
 * Sends a beacon log to a configured host. sendLog asks LogRequestFactory for the encoded log
 * string of a type and stops if that string is null or empty. Otherwise it builds a request whose
 * callback comes from the same factory, then fires it. The host is read once per instance, at
 * construction, and the listener given to the constructor receives the parsed replies.
 */
package com.vellatra.recointelligence.network;

import android.content.Context;

import com.vellatra.recointelligence.network.log.LogRequestFactory;
import com.vellatra.recointelligence.util.Logger2;
import com.vellatra.request.RequestBuilder;
import com.vellatra.request.RequestCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RequestSender {

	private final String TAG = this.getClass().getSimpleName();
	// The beacon log host is a setting: beaconlog.properties beside this class, or a JVM system property of the same name.
	private final String url = logHost();
	private Context context;
	private ResponseListener listener;

	/**
	 * Reads beaconlog.url, with a JVM system property taking priority over the resource file; a
	 * missing file leaves only the system property. A read error surfaces as IllegalStateException
	 * while the object is being constructed.
	 */
	private static String logHost() {
		Properties setting = new Properties();
		try (InputStream in = RequestSender.class.getResourceAsStream("beaconlog.properties")) {
			if (in != null) {
				setting.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return System.getProperty("beaconlog.url", setting.getProperty("beaconlog.url"));
	}

	public RequestSender(Context context, ResponseListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * The callback and the body share the same logString, so the handler resolves the reply
	 * against what was sent. The string travels as form parameter t, with a 15-second timeout and
	 * a retry limit of 2.
	 */
	private RequestBuilder buildRequest(int logType, String logString, Object data) {
		RequestCallback handler = LogRequestFactory.getInstance().generateResponseHandler(logType, logString, data, listener);
		RequestBuilder builder = new RequestBuilder(context, handler, url);

		builder.putHeader("Content-Type", "application/x-www-form-urlencoded");
		builder.putHeader("version", "v2");
		builder.putParam("t", logString);
		builder.setTimeoutIntervalMillis(15000);
		builder.setMaxRetry(2);

		return builder;
	}

	public void sendLog(int logType, Object data) {
		Logger2.di(TAG, "sendLog");

		String logString = LogRequestFactory.getInstance().generateLogString(logType, data);

		// An unknown log type yields null from the factory, so returning here also keeps
		// buildRequest from being reached without a callback.
		if (logString == null || logString.length() == 0) {
			Logger2.de(TAG, "generateLogString failed");
			return;
		}

		Logger2.di(TAG, "logType: " + logType);
		Logger2.di(TAG, "logString: " + logString);

		RequestBuilder builder = buildRequest(logType, logString, data);
		builder.send();
	}
}
