/*
 * Callback delivering a chosen phone code together with a second string, inter.
 */
package com.elterio.me.hottel.callback;

public interface PhoneCodeItemListener {
    void phoneCodeItemListener(String code, String inter);
}
