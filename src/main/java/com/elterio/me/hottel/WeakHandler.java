package com.elterio.me.hottel;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * {@link Handler} to avoid memory leak.
 */
public class WeakHandler extends Handler {

    /**
     * Target object for handler
     */
    private final WeakReference<MessageHandler> target;

    /**
     * Constructor
     *
     * @param messageHandler receiver of the messages, held weakly
     */
    public WeakHandler(MessageHandler messageHandler) {
        // Held weakly so a queued message does not keep the receiver reachable.
        target = new WeakReference<>(messageHandler);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        MessageHandler messageHandler = target.get();
        // Messages that arrive after the receiver has been collected are dropped.
        if (messageHandler != null) {
            messageHandler.handleMessage(msg);
        }
    }
}
