/*
 * Immutable holder of one ProgressType, passed to handleMobileKeysTransactionProgress.
 */
package com.assaabloy.mobilekeys.api;

public class ProgressEvent {

    private final ProgressType progressType;

    public ProgressEvent(ProgressType progressType) {
        this.progressType = progressType;
    }

    public ProgressType progressType() {
        return progressType;
    }
}
