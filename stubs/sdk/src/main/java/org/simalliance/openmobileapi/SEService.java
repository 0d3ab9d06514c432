package org.simalliance.openmobileapi;

import android.content.Context;

/**
 * Stand-in for the SIM Alliance Open Mobile API's SEService (the device service that reaches the SIM
 * and embedded secure elements; not served by any registry). This device has no secure element
 * reader: the service connects at once and lists no readers. Only the members the door-key library
 * calls.
 */
public class SEService {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private boolean connected;

    public SEService(Context context, CallBack listener) {
        connected = true;
        listener.serviceConnected(this);
    }

    public boolean isConnected() {
        return connected;
    }

    public Reader[] getReaders() {
        return new Reader[0];
    }

    public void shutdown() {
        connected = false;
    }
}
