/*
 * Receiver interface that LogHub calls once for each newly added LogEntry.
 */
package com.elterio.me.hottel.logging;

public interface LogListener {

    public void newLogEntry(LogEntry entry);
}
