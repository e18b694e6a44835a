/*
 * Runs recursive requests through RecursiveRequest.run() in three ways: directly on the caller's
 * thread, on a separate thread while the caller waits up to a configured number of minutes, or
 * queued on a task processor without waiting. RecursiveRequestTask holds one request and keeps the
 * resulting TsiServletRequest in a volatile field, so the waiting thread can read it. Its inner
 * Taskable adapts the same run for the task queue and closes a given resource once the request
 * ends. All paths end in runRecursiveRequestInCurrentThread(RecursiveRequest).
 */
package core.traction.server;

import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.util.IOUtil;
import com.tractionsoftware.commons.util.ThreadsUtil;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import core.traction.journal.atom.User_;
import core.traction.util.task.TaskProcessor;
import core.traction.util.task.Taskable;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import tsi.admin.ServerAdmin;
import tsi.http.RecursiveRequest;
import tsi.http.TsiServletRequest;

public final class RecursiveRequestUtil{
	
	private RecursiveRequestUtil(){
		// Static methods only
	}
	
	/**
	 * Serves both the separate-thread path, as a Runnable, and the queued path, through
	 * getTaskable(); each runs the request on whatever thread calls run().
	 */
	private static final class RecursiveRequestTask implements Runnable{
		
		private final class TaskImpl implements Taskable{
			
			private final AutoCloseable closeAfterConnection;

			private TaskImpl(final AutoCloseable closeAfterConnection){
				this.closeAfterConnection = closeAfterConnection;
			}

			@Override
			public final void run(){
				// The finally block closes the resource even when the request throws, so it is
				// released exactly once by the task, whatever the outcome.
				try{
					RecursiveRequestTask.this.run();
				}finally{
					IOUtil.close(closeAfterConnection);
				}
			}
			
			@Override
			public final int getPriority(){
				return 5;
			}
			
			@Override
			public final String toString(){
				return "recursive request task " + recursiveRequest;
			}
			
		}
		
		private final RecursiveRequest recursiveRequest;
		/**
		 * Written by the worker thread and read afterwards by the waiting caller, hence volatile;
		 * it stays null until run() returns normally.
		 */
		private volatile TsiServletRequest req;
		private volatile boolean completed = false;
		
		public RecursiveRequestTask(final RecursiveRequest recursiveRequest){
			this.recursiveRequest = recursiveRequest;
		}
		
		@Override
		public final void run(){
			req = runRecursiveRequestInCurrentThread(recursiveRequest);
		}
		
		public final TsiServletRequest getCompletedConnection(){
			return req;
		}
		
		public final void markCompleted(){
			completed = true;
		}
		
		public final Taskable getTaskable(final AutoCloseable closeAfterConnection){
			return new TaskImpl(closeAfterConnection);
		}
		
	}
	
	public static final void runRecursiveRequestInSeparateThread(final String requestId, final String url, final User_ user){
		runRecursiveRequestInSeparateThread(requestId, url, user, null, null);
	}
	
	/**
	 * The caller blocks for at most the configured minutes. If the task throws, or if it has not
	 * yet stored its result when read, the returned request is null.
	 */
	public static final TsiServletRequest runRecursiveRequestInSeparateThread(final String requestId, final String uriSpec, final User_ user, final HttpHeaderCollection headers, final OutputStream out){
		final RecursiveRequest recursiveRequest = RecursiveRequest.createInstance(null, uriSpec, headers, requestId, out, null, user, null);
		final RecursiveRequestTask req = new RecursiveRequestTask(recursiveRequest);
		if(ThreadsUtil.runInSeparateThreadWaitingForCompletion(req, getMaxRecursiveRequestWaitTimeMinutes(), TimeUnit.MINUTES)){
			req.markCompleted();
		}
		return req.getCompletedConnection(); // may be NULL if the task failed!
	}
	
	public static final int getMaxRecursiveRequestWaitTimeMinutes(){
		// When the property is unset, the wait is capped at 600 minutes.
		return ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults().getIntProperty("recursive_request_max_wait_time_minutes", 600);
	}
	
	public static final void enqueueTaskForRecursiveRequest(final String requestId, final String url, final User_ user, final AutoCloseable closeOnCompletion, final boolean critical){
		// Sends no extra headers and discards the response body into a null output stream.
		enqueueTaskForRecursiveRequest(requestId, url, user, closeOnCompletion, null, OutputStream.nullOutputStream(), critical);
	}
	
	/**
	 * Enqueue failures are rethrown after closing closeOnCompletion, since the task that would
	 * have closed it never runs; Errors are rethrown too.
	 */
	public static final void enqueueTaskForRecursiveRequest(final String requestId, final String url, final User_ user, final AutoCloseable closeOnCompletion, final HttpHeaderCollection headers, final OutputStream out, final boolean critical){
		try{
			enqueueTaskForRecursiveRequestImpl(requestId, url, user, closeOnCompletion, headers, out, critical);
		}catch(RuntimeException | Error e){
			IOUtil.close(closeOnCompletion);
			throw e;
		}
	}
	
	public static final void enqueueTaskForRecursiveRequestImpl(final String requestId, final String url, final User_ user, final AutoCloseable closeAfterConnection, final HttpHeaderCollection headers, final OutputStream out, final boolean critical){
		// Always issues a GET. Called directly, it does not close closeAfterConnection when
		// enqueueing fails; only the wrapper above does that.
		final RecursiveRequestTask req = new RecursiveRequestTask(RecursiveRequest.createInstance("GET", url, headers, requestId, out, null, user, null));
		TaskProcessor.getGeneralProcessor(critical).enqueue(req.getTaskable(closeAfterConnection));
	}
	
	public static final TsiServletRequest runRecursiveRequestInCurrentThread(final String requestId, final String url, final User_ user){
		return runRecursiveRequestInCurrentThread(RecursiveRequest.createInstance(url, requestId, user));
	}
	
	public static final TsiServletRequest runRecursiveRequestInCurrentThread(final String requestId, final String url, final User_ user, final HttpHeaderCollection headers){
		return runRecursiveRequestInCurrentThread(RecursiveRequest.createInstance(url, headers, requestId, user));
	}
	
	public static final TsiServletRequest runRecursiveRequestInCurrentThread(final String requestId, final String url, final User_ user, final HttpHeaderCollection headers, final EventContext eventContext){
		return runRecursiveRequestInCurrentThread(RecursiveRequest.createInstance(url, headers, requestId, eventContext, user));
	}
	
	/**
	 * Every other overload builds its RecursiveRequest and funnels it here, so the request runs
	 * synchronously and its result is returned unchanged.
	 */
	public static final TsiServletRequest runRecursiveRequestInCurrentThread(final RecursiveRequest recursiveRequest){
		return recursiveRequest.run();
	}
	
}
