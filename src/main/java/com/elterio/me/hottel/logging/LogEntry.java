/*
 * Immutable log record that stamps its creation time and renders as a time, source class and
 * message.
 */
package com.elterio.me.hottel.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogEntry {

    private final Date timestamp;
    private final Class<?> sourceClass;
    private final String message;

    public <T> LogEntry(Class<T> sourceClass, String message) {
        this.timestamp = new Date();
        this.sourceClass = sourceClass;
        this.message = message;
    }

    @Override
    public String toString() {
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe formatter. Example:
        // "14:03:07 MainActivity:" followed by a newline and the message.
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(this.timestamp) + " "
                + sourceClass.getSimpleName() + ":\n" + message;
    }
}
