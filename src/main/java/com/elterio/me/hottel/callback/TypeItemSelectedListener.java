/*
 * Callback that reports a selected type string with its list position.
 */
package com.elterio.me.hottel.callback;

public interface TypeItemSelectedListener {
    void typeItemSelectedListener(String type, int position);
}
