package org.simalliance.openmobileapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SIM Alliance Open Mobile API's SEService (the device service that reaches the SIM
 * and embedded secure elements; not served by any registry). The service connects at once and lists
 * the device's secure element readers: none, unless a run puts one in the device with addReader (e.g.
 * a ChipReader holding a SIM). Only the members the door-key library calls.
 */
public class SEService {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private static final List<Reader> READERS = new ArrayList<>();
    private boolean connected;

    /** The device gets a secure element reader (a SIM slot, an embedded secure element). */
    public static void addReader(Reader reader) {
        READERS.add(reader);
    }

    public SEService(Context context, CallBack listener) {
        connected = true;
        // Called before the constructor returns in this stub; the real SEService connects
        // asynchronously and calls back later.
        listener.serviceConnected(this);
    }

    public boolean isConnected() {
        return connected;
    }

    public Reader[] getReaders() {
        return READERS.toArray(new Reader[0]);
    }

    public void shutdown() {
        connected = false;
    }
}
