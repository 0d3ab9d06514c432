/*
 * Runs API tasks on one background thread from a single-thread executor, queuing each task and
 * then its result callback on that same thread. Tasks and callbacks therefore run one at a time,
 * in the order they were queued. Only the latest blocking task is kept in currentTask, so
 * isTaskRunning and the busy check ignore non-blocking tasks.
 */
package com.assaabloy.mobilekeys.api.internal.async;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DefaultAsyncTaskRunner implements AsyncTaskRunner {

	private ExecutorService executorService;
	
	{
		this.executorService = Executors.newSingleThreadExecutor();
	}
	
	private ApiTaskRunnable currentTask;

	@Override
	public synchronized void executeBlockingTask(ApiTask task) {
		if(isTaskRunning()) {
			throw new ApiException(MobileKeysErrorCode.API_IS_BUSY);
		}
		currentTask = new ApiTaskRunnable(task);
		executorService.execute(currentTask);
	}

	@Override
	public synchronized void executeNonBlockingTask(ApiTask task) {
		ApiTaskRunnable runnable = new ApiTaskRunnable(task);
		executorService.execute(runnable);
	}

	@Override
	public synchronized boolean isTaskRunning() {
		return currentTask != null && !currentTask.isCompleted();
	}

	private class ApiTaskRunnable implements Runnable {
		
		private ApiTask task;
		private boolean completed = false;

		public ApiTaskRunnable(ApiTask task) {
			this.task = task;
		}
		
		public boolean isCompleted() {
			return completed;
		}

		@Override
		public void run() {
			ApiResult result;
			try {
				result = task.execute();
			} finally {
				// Set before the callback is queued, so a new blocking task can be accepted before
				// this result's callback has run; also set when the task throws, so the runner is
				// not left busy.
				completed = true;
			}
			// The callback is queued behind any tasks already submitted rather than run at once,
			// so it can follow later tasks. If execute threw, this line is not reached and no
			// callback is sent.
			executorService.execute(new ApiTaskCallback(result));
		}
		
	}
	
	private static class ApiTaskCallback implements Runnable {

		private ApiResult result;
		
		public ApiTaskCallback(ApiResult result) {
			this.result = result;
		}
		
		@Override
		public void run() {
			result.doCallback();
		}
		
	}

}
