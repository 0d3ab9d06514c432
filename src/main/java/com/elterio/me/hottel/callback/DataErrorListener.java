/*
 * Callback through which a caller is handed an integer error code.
 */
package com.elterio.me.hottel.callback;

public interface DataErrorListener {
    void dataErrorListener(int error);
}
