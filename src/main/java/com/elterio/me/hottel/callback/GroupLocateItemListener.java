/*
 * Callback passing a picked location's type, name, code and time zone.
 */
package com.elterio.me.hottel.callback;

public interface GroupLocateItemListener {
    void groupLocateItemListener(int type, String name, String code, String timeZone);
}
