/*
 * Receives either completion or a failure that carries the MobileKeysException of an asynchronous
 * call.
 */
package com.assaabloy.mobilekeys.api;

/**
 * Outcome of an asynchronous API call.
 */
public interface MobileKeysCallback {

    void handleMobileKeysTransactionCompleted();

    void handleMobileKeysTransactionFailed(MobileKeysException exception);
}
