/*
 * Runs API tasks on Android's AsyncTask machinery: each task's execute runs in the background, and
 * the ApiResult it returns has its doCallback invoked in onPostExecute. Only the latest blocking
 * task is kept in currentTask, so isTaskRunning and the busy check look at blocking tasks alone.
 * Non-blocking tasks are started and never tracked.
 */
package com.assaabloy.mobilekeys.api.internal.async;

import android.os.AsyncTask;
import android.os.Build;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidAsyncTaskRunner implements AsyncTaskRunner {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AndroidAsyncTaskRunner.class);

	private AndroidApiTask currentTask;

	@Override
	public synchronized void executeBlockingTask(ApiTask task) {
		if(isTaskRunning()) {
			throw new ApiException(MobileKeysErrorCode.API_IS_BUSY);
		}
		currentTask = new AndroidApiTask(task);
		// From HONEYCOMB on, plain execute() runs AsyncTasks one after another on a single thread,
		// so the thread pool executor is chosen explicitly; older levels fall back to execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
		    currentTask.execute();
		}
	}

	@Override
	public synchronized void executeNonBlockingTask(ApiTask task) {
		AndroidApiTask androidTask = new AndroidApiTask(task);
		androidTask.execute();
	}

	@Override
	public synchronized boolean isTaskRunning() {
		return currentTask != null && !currentTask.isCompleted();
	}

	private static class AndroidApiTask extends AsyncTask<Void, Void, ApiResult> {
		
		private ApiTask task;
		private boolean completed = false;

		public AndroidApiTask(ApiTask task) {
			this.task = task;
		}
		
		@Override
		protected ApiResult doInBackground(Void... params) {
			// A task that throws has no result to report; it must still complete, or the runner
			// stays busy.
			try {
				return task.execute();
			} catch (RuntimeException e) {
				LOGGER.warn("API task failed", e);
				return null;
			}
		}
		
		public boolean isCompleted() {
			return completed;
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			// Completion is marked on the main thread just before the callback, so the runner
			// stays busy until then; a null result from a failed task skips the callback.
			completed = true;
			if (result != null) {
				result.doCallback();
			}
		}
		
	}

}
