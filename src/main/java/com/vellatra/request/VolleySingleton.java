/*
 * Process-wide holder of a single Volley RequestQueue. It is created on the first getInstance from
 * the application context, so the activity or service context passed in is not stored.
 */
package com.vellatra.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
    private static VolleySingleton instance;
    private static Context appContext;
    private RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        appContext = context.getApplicationContext();
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so concurrent first calls build only one instance; later calls ignore the
     * context argument.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }

        return instance;
    }

    public <T> void add(Request<T> req) {
        requestQueue.add(req);
    }

    /**
     * Creates the queue lazily when null. The constructor already calls this, so later calls
     * return the existing queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext);
        }
        return requestQueue;
    }
}
