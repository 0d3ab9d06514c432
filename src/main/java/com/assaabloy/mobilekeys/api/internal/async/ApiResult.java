/*
 * Outcome of a task, delivered through doCallback and checked with isSuccessful.
 */
package com.assaabloy.mobilekeys.api.internal.async;

public interface ApiResult {

	void doCallback();

	boolean isSuccessful();

}
