/*
 * Unit of work for ThreadedAsyncTaskManager: run off the UI thread, then handled on it, ordered by
 * priority.
 */
package com.brimevio.valor;

public interface ThreadedAsyncTask {

	public abstract void performOperation();
	public abstract void handleOperationResult();
	public abstract ThreadedAsyncTask.Priority priority();
	public abstract String taskId();
	enum Priority { LOW, MEDIUM, HIGH }
}
