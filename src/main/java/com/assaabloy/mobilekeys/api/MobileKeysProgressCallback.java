/*
 * Adds a per-step progress method on top of the completion and failure methods of
 * MobileKeysCallback.
 */
package com.assaabloy.mobilekeys.api;

/**
 * A callback that is also told of each step of an endpoint update.
 */
public interface MobileKeysProgressCallback extends MobileKeysCallback {

    void handleMobileKeysTransactionProgress(ProgressEvent progressEvent);
}
