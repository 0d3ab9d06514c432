/*
 * Callback reporting the integer position tied to a map button press.
 */
package com.elterio.me.hottel.callback;

public interface MapButtonListener {
    void MapBtnListener(int position);
}
