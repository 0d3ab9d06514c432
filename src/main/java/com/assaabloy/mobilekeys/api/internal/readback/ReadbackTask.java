/*
 * Wraps readback as an ApiTask. execute builds a fresh ReadbackHandler for the applet, runs
 * readback of the changed keys synchronously, and returns a result bound to the callback. Readback
 * failures are logged inside the handler rather than reported to this task.
 */
package com.assaabloy.mobilekeys.api.internal.readback;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.async.ApiResult;
import com.assaabloy.mobilekeys.api.internal.async.ApiTask;
import com.assaabloy.mobilekeys.api.internal.async.SingleResultImpl;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;

public class ReadbackTask implements ApiTask {

    private final MobileKeysCallback callback;
    private final SecureElementApplet secureElementApplet;

    public ReadbackTask(SecureElementApplet secureElementApplet, MobileKeysCallback callback) {
        this.secureElementApplet = secureElementApplet;
        this.callback = callback;
    }

    @Override
    public ApiResult execute() {
        new ReadbackHandler(secureElementApplet).triggerReadbackForChangedKeys();
        return new SingleResultImpl(callback);
    }
}
