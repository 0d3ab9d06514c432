/*
 * Result that calls a MobileKeysCallback once. With no exception the transaction is reported
 * completed. Otherwise it is reported failed with a MobileKeysException built from the
 * ApiException's error code, cause and status.
 */
package com.assaabloy.mobilekeys.api.internal.async;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public class SingleResultImpl implements ApiResult {

	private MobileKeysCallback callback;
	private ApiException exception;

	public SingleResultImpl(MobileKeysCallback callback) {
		this.callback = callback;
	}

	public SingleResultImpl(MobileKeysCallback callback, ApiException exception) {
		this.exception = exception;
		this.callback = callback;
	}

	@Override
	public void doCallback() {
		if (exception != null) {
			callback.handleMobileKeysTransactionFailed(new MobileKeysException(exception.getErrorCode(), exception.getCause(), exception.getErrorStatus()));
		} else {
			callback.handleMobileKeysTransactionCompleted();
		}
	}

	@Override
	public boolean isSuccessful() {
		// Success means only that no exception was stored; CombinedTask stops at the first result
		// where this is false.
		return exception == null;
	}
}
