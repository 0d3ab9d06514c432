/*
 * Unit of work for a runner; returns the ApiResult to deliver.
 */
package com.assaabloy.mobilekeys.api.internal.async;

public interface ApiTask {

	ApiResult execute();
	
}
