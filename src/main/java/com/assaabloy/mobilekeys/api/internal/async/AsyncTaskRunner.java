package com.assaabloy.mobilekeys.api.internal.async;

public interface AsyncTaskRunner {

	/**
	 * Executes a blocking task.
	 *
	 * Only one blocking task can be executing at any given time, all subsequent calls will throw ApiException and the 
	 * 	underlying task will not be executed.
	 * 
	 * @throws ApiException if a blocking task is already executing. 
	 */
	void executeBlockingTask(ApiTask task);

	/**
	 * Executes a non-blocking task.
	 */
	void executeNonBlockingTask(ApiTask task);

	/**
	 * True while the last blocking task is unfinished; non-blocking tasks never count.
	 */
	boolean isTaskRunning();

}
