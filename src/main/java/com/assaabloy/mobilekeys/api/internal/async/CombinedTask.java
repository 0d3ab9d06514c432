package com.assaabloy.mobilekeys.api.internal.async;

import java.util.List;

/**
 * Runs its sub-tasks in order, stopping at the first unsuccessful result, and returns the last result.
 */
public class CombinedTask implements ApiTask {
	private final List<ApiTask> tasks;
	
	public CombinedTask(List<ApiTask> tasks) {
		// Rejecting an empty list means execute never returns its initial null.
		if (tasks.isEmpty()) {
			throw new IllegalStateException("Combined task bust have at least one sub-task");
		}
		
		// The list is kept by reference, not copied.
		this.tasks = tasks;
	}
	
	@Override
	public ApiResult execute() {
		ApiResult result = null;
		for (ApiTask subTask : this.tasks) {	
			result = subTask.execute();
			// A failing sub-task ends the run, and its result is the one returned.
			if (!result.isSuccessful())	 {
				break;
			}
			
		}
		
		return result;
	}
}
