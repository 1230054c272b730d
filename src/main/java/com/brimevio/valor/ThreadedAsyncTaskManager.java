/*
 * Runs queued tasks on AsyncTask workers that share one priority queue. Adding a task starts new
 * workers only when none is still running; otherwise the running workers pick it up. Each worker
 * polls until the queue is empty, running performOperation in the background and publishing the
 * task so that handleOperationResult and the listener run on the UI thread. A worker that ends
 * with tasks still queued and no active peers restarts the pool, and stop cancels workers and
 * empties the queue.
 */
package com.brimevio.valor;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

public class ThreadedAsyncTaskManager {
	
	
	

	protected	int				numberOfThreads = 1;
	protected	int				initialQueueSize = 11;
	protected	ArrayList<WorkerThreadAsyncTask>	workerThreads;
	AsyncQueueListener	listener;
	PriorityBlockingQueue<ThreadedAsyncTask>	queuedObjects;
	
	public interface	AsyncQueueListener
	{
		public abstract void	onAsyncTaskComplete(ThreadedAsyncTask lastObject);
	}
	
	public ThreadedAsyncTaskManager(AsyncQueueListener listener)
	{
		this.listener = listener;
		// Orders by enum position and the queue takes the least first, so LOW (0) tasks are polled
		// before HIGH (2) ones.
		queuedObjects = new PriorityBlockingQueue<ThreadedAsyncTask>(initialQueueSize, new Comparator<ThreadedAsyncTask>()
		{
			@Override
			public int compare(ThreadedAsyncTask aq1, ThreadedAsyncTask aq2) {
				return aq1.priority().compareTo(aq2.priority());
			}
			
		});
	}
	
	public void	add(ThreadedAsyncTask queueObject)
	{			
		Log.d(LOG_PREFIX,"attempting to add queue object=" + queueObject.taskId());
		// contains uses equals, so a task still waiting is skipped; one already polled can be
		// queued again.
		if( queuedObjects.contains(queueObject)){
			Log.d(LOG_PREFIX,"Already added queue object=" + queueObject.taskId());
		}
		else{
			queuedObjects.add(queueObject);
			if (!hasRunningTasks())
			{
				if (queuedObjects.size() > 1)
				{
					Log.d(LOG_PREFIX,"Added new queued object, queue size=" + queuedObjects.size() + ". New tasks triggered" + queueObject.taskId());
				}	
				processQueue();
			}
			else
			{				
				Log.d(LOG_PREFIX,"Added new queued object, queue size=" + queuedObjects.size() + ". Processed by already running tasks " + queueObject.taskId());
			}
		}
		
	}
	
	protected void processQueue()
	{	
		// Replaces the worker list, so hasRunningTasks sees only the newest batch.
		workerThreads = new ArrayList<WorkerThreadAsyncTask>(numberOfThreads);
		
		for(int x = 0; x < numberOfThreads; x++){
			WorkerThreadAsyncTask workerThread = new WorkerThreadAsyncTask(x);
			workerThreads.add(workerThread);
			workerThread.execute();	
		}
	
	}
	
	protected boolean hasRunningTasks(){
		boolean hasActiveThread = false;
		if(workerThreads!=null && workerThreads.size() != 0){
			for(WorkerThreadAsyncTask workerThread : workerThreads){
				if(!workerThread.isFinished()){
					hasActiveThread = true;
				}
			}
		}
		return hasActiveThread;
	}

	
	protected static final String LOG_PREFIX = "THREAD_VALOR";
	
	public	class	WorkerThreadAsyncTask	extends AsyncTask<String, ThreadedAsyncTask, Void>
	{
		int threadId;
		boolean	hasError = false;
		String	userErrorMsg;
		Throwable	throwable;
		boolean isFinished = false;
		
		public WorkerThreadAsyncTask(int threadId){
			super();
			this.threadId = threadId;
			isFinished = false;
		}

		@Override
		protected Void doInBackground(String... params) {
			while (!queuedObjects.isEmpty())
			{
				if (this.isCancelled())	
				{ 
					Log.d(LOG_PREFIX, "Async task was cancelled");
					isFinished = true;
					return null;
				}
				ThreadedAsyncTask  asyncObject;
				try
				{
					asyncObject = queuedObjects.poll();
				}
				catch(EmptyStackException ese)
				{
					return null;
				}
				
				// Poll returns null when another worker empties the queue between the check and
				// the poll; that turn of the loop then does nothing.
				if (asyncObject != null)
				{	
					Log.w(LOG_PREFIX, "starting task:" + asyncObject.taskId());

					asyncObject.performOperation();
					// Hands the task to onProgressUpdate on the UI thread while this loop moves on
					// to the next task.
					publishProgress(asyncObject);
				
				}
			}
			
			isFinished = true;
			return null;
		}
		
		@Override
		protected	void	onProgressUpdate(ThreadedAsyncTask...asyncObjects)
		{
			// publishProgress is called with exactly one task, so other lengths are only logged.
			if (asyncObjects.length == 1)
			{
				ThreadedAsyncTask     asyncObject = asyncObjects[0];
				asyncObject.handleOperationResult();
				
				Log.w(LOG_PREFIX,"finished processing task:" + asyncObject.taskId());
				
				if (listener != null)
				{
					listener.onAsyncTaskComplete(asyncObject);
				}
			}
			else
			{
				Log.w(LOG_PREFIX,"Unexpected number of AsyncQueueableObjects in onProgressUpdate:" + asyncObjects.length);
			}
		}
		protected boolean isFinished(){
			return isFinished;
		}
		
	
		
		@Override
		protected	void	onPostExecute(Void v)
		{
			// A task added after the loop's last empty check, but before isFinished was set, sees
			// a running worker and is not started by add; the check below restarts the pool for
			// it.
			isFinished = true;

			//queue should have been empty when we finished
			if(queuedObjects!= null && queuedObjects.size() > 0 && !hasRunningTasks()){
				Log.w(LOG_PREFIX,"Queue not empty at end of run. Restarting async worker threads");
				processQueue();
			}
			
		}
	}

	public void stop() {
		if(workerThreads != null){
			for(WorkerThreadAsyncTask workerThread : workerThreads){
				if(!workerThread.isFinished()){
					Log.i(LOG_PREFIX, "Stopping ongoing async tasks");
					// Cancelled workers stop at the next loop check; cancel(true) interrupts the
					// thread, but the current performOperation may still run to its end.
					workerThread.cancel(true);
				}
			}
		}
		queuedObjects.clear();
	}
}
