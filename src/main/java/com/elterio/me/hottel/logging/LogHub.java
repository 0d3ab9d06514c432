/*
 * Process-wide log collector: addLogEntry stores an entry, pushes it to every registered
 * LogListener on the calling thread, then mirrors it to Logcat at info level. Both lists are
 * synchronized wrappers. Readers get snapshot copies, and listeners are notified from a copy.
 */
package com.elterio.me.hottel.logging;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LogHub {

    public static final LogHub INSTANCE = new LogHub();

    private final List<LogEntry> entries = Collections.synchronizedList(new ArrayList<LogEntry>());

    private final List<LogListener> listeners = Collections.synchronizedList(new ArrayList<LogListener>());

    private LogHub() {
    }

    private void notifyListeners(LogEntry entry) {
        // Iterating a copy lets a listener unregister inside its callback without a
        // ConcurrentModificationException. It also avoids holding the list's lock while listeners
        // run.
        for (LogListener listener : new ArrayList<LogListener>(listeners)) {
            listener.newLogEntry(entry);
        }
    }

    public <T> void addLogEntry(Class<T> source, String message) {
        final LogEntry logEntry = new LogEntry(source, message);
        entries.add(logEntry);
        notifyListeners(logEntry);
        Log.i(source.getCanonicalName(), message);
    }

    public List<LogEntry> getLogEntries() {
        // The snapshot is unmodifiable and does not reflect entries added later.
        return Collections.unmodifiableList(new ArrayList<LogEntry>(entries));
    }

    public void registerListener(LogListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(LogListener listener) {
        listeners.remove(listener);
    }
}
