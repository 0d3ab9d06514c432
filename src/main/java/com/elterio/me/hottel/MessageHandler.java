/*
 * Callback contract with one method for code that accepts an android.os.Message.
 */
package com.elterio.me.hottel;

import android.os.Message;

public interface MessageHandler {

    void handleMessage(Message msg);
}
