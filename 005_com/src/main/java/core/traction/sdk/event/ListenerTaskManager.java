package core.traction.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.NotifyUsers;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.journal.atom.User_;
import core.traction.util.task.TaskProcessor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tsi.config.ListenerConfig;

/**
 * Responsible for managing the set of tasks for running the same {@link ListenerConfig} on
 * behalf of different recipient users for the same event.
 */
public class ListenerTaskManager {
	
	/**
	 * The listener to run
	 */
	private final ListenerConfig listener;
	
	/**
	 * The URL for a listener task request
	 */
	private final String finalUrl;
	
	/**
	 * Details about the event, including the source event context
	 */
	protected final EventData eventData;
	
	/**
	 * A count down latch to wait for listener tasks to complete, or <code>null</code> if
	 * no listener tasks have been enqueued yet.
	 */
	private volatile CountDownLatch countDownOnCompletion = null;
	
	/**
	 * Constructs a new task manager for the given listener configuration and event data
	 * @param listener The listener configuration
	 * @param eventData Event data, including the event context
	 * @throws NullPointerException If either are <code>null</code>
	 */
	public ListenerTaskManager(
			ListenerConfig listener,
			EventData eventData) {
		
		// Assigned before eventData is dereferenced below, so a null eventData throws only after
		// this field is set; a null listener throws inside getBaseUrlWithSkin.
		this.listener = listener;
		// The URL is computed once here and shared by every NotifierTask this manager creates, so
		// all recipients of one event hit the same base URL.
		this.finalUrl = EventListenerUtil.getBaseUrlWithSkin(listener, eventData.getListenerTaskRequestBaseUrl());
		this.eventData = eventData;
	}
	
	/**
	 * Returns <code>true</code> if
	 * <ul>
	 * <li>The event type for this instance of this class is a "before_erase" event, or
	 * <li>The listener is marked to skip the queue.
	 * </ul>
	 * @return See above
	 */
	public final boolean shouldSkipQueue() {
		// Both branches below return true whenever skipQueue() is set, so "init" is treated like
		// any other event type for that flag.
		final String eventType = eventData.getEventContext().getEvent();
		if ("before_erase".equals(eventType)) {
			
			// Always run "before_erase" immediately
			return true;
		}
		// A listener marked skipQueue runs immediately for every event type, including "init".
		if (listener.skipQueue()) {
			if (!"init".equals(eventType)) {
				return true;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Runs the listener for each recipient and blocks until all listener tasks complete
	 * for the given context.
	 * 
	 * @param context The parent context
	 * 
	 * @throws ListenerTaskManagerException If there was a problem running the listener, waiting
	 * for it to finish, etc.
	 */
	public final void runNow(Context context) throws ListenerTaskManagerException {
		
		// enqueue for blocking on a temporary thread
		enqueue(context, NEW_THREAD_ENQUEUER);
		
		// wait for all to finish
		waitForAllToFinish(15, TimeUnit.MINUTES);
	}
	
	/**
	 * Enqueuer that runs listener tasks in a separate thread that is blocked until they have finished.
	 */
	private static final Enqueuer NEW_THREAD_ENQUEUER =
			new Enqueuer() {
				// Runs the task in a new thread and blocks the caller until it ends, so recipients
				// are processed one after another, not in parallel.
				@Override
				public final void enqueue(NotifierTask task) {
					ThreadsUtil.runInSeparateThreadWaitingForCompletion(task);
				}
			};
	
	/**
	 * Enqueuer that runs listener tasks in the blocking task processor
	 */
	private static final Enqueuer BLOCKING_TASK_PROCESSOR_ENQUEUER =
			new Enqueuer() {
				@Override
				public void enqueue(NotifierTask task) {
					// Returns once the task is queued; completion is observed only through the
					// latch the task counts down.
					TaskProcessor.blocking().enqueue(task);
				}
			};
	
	/**
	 * Enqueues listener tasks for each user notified by this event
	 * 
	 * @param context Parent context
	 */
	public final void enqueue(Context context) {
		// Non-blocking path: callers that need completion must call waitForAllToFinish afterwards.
		enqueue(context, BLOCKING_TASK_PROCESSOR_ENQUEUER);
	}
	
	/**
	 * Enqueues listener tasks for each user notified by this event using the given enqueuer
	 * @param context Parent context
	 * @param enqueuer The enqueuer to use for scheduling the listeners, using
	 * {@link Enqueuer#enqueue(NotifierTask)}.
	 */
	private final void enqueue(Context context, Enqueuer enqueuer) {
		// Empty recipients return before the latch is created, so waitForAllToFinish then returns
		// at once instead of waiting.
		final Set<User> recipients = getNotifyUsers(context);
		if (recipients.isEmpty()) {
			return;
		}
		// A failing onBeforeEnqueue is only logged; listener tasks are still scheduled for every
		// recipient.
		try {
			onBeforeEnqueue(context, recipients);
		} catch (RuntimeException e) {
			
			// this is okay to catch as we are not actually enqueuing yet
			Debug.logWarning(
					Debug.event, 
					e, 
					"There was an unexpected error before enqueuing event listener tasks for " + listener + " [" + eventData + "]");
		}
		// The latch count equals the recipient count, and each scheduled task counts down once
		// when it finishes.
		int scheduledTaskCountExpected, scheduledTaskCountSoFar;
		// Published to the volatile field before any task is enqueued, so a waiter never sees a
		// latch sized for fewer tasks than will count it down.
		countDownOnCompletion = new CountDownLatch(scheduledTaskCountExpected = recipients.size());
		// Counts tasks handed to the enqueuer; with 5 recipients and a throw on the third, this
		// stays 2 and the finally block counts down the other 3.
		scheduledTaskCountSoFar = 0;
		try {
			for (final User recipient : recipients) {
				// The cast assumes every User from addUsersToNotify is a User_; otherwise
				// ClassCastException stops the loop and the finally block balances the latch.
				enqueueNotifierTask(User_.class.cast(recipient), countDownOnCompletion, enqueuer);
				
				// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
				// IMPORTANT: For the subsequent countDown logic to work,
				// there absolutely cannot be any further lines of code here. 
				// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
				scheduledTaskCountSoFar++;
			}
		} finally {
			
			//
			// NOTE: This only applies to a case in which an exception was thrown
			// before the attempt to schedule all known tasks finished.
			//
			// If this code is ever refactored, then:
			// (a) run the same number of countDown() calls for notifier tasks that
			// were never scheduled in case there was an enqueuing error
			// (b) ensure there's no chance of any lines of code being added
			// between calls to enqueueNotifierTask(...) as that could result in
			// a situation in which the countDownOnCompletion is double-counted
			// 
			countDownCompletionOfNeverScheduledTasks(
					countDownOnCompletion, 
					scheduledTaskCountExpected, 
					scheduledTaskCountSoFar);
		}
	}
	
	/**
	 * Behavior subclasses can override this in order to take some action
	 * after filtering notified users but before any listener tasks are actually
	 * scheduled. Generally, this only needs to occur for tasks like 
	 * 
	 * <ul>
	 * <li>Pre-computations before there are multiple concurrent tasks
	 * <li>Task scheduling that must happen before the other listener tasks are enqueued for the
	 * sake of the concrete behavior for this event, as opposed to ordinary event listener
	 * behavior
	 * </ul>
	 * 
	 * @param context Context for scheduling the event listener tasks
	 * @param notifyUsers Users to notify
	 */
	protected void onBeforeEnqueue(Context context, Set<User> notifyUsers) {
		// no-op
	}
	
	/**
	 * Waits for all listener tasks to complete for a particular instance of this class
	 * @throws ListenerTaskManagerException If there was a problem waiting for the tasks to complete
	 */
	public final void waitForAllToFinish(int timeoutTime, TimeUnit timeoutTimeUnits) throws ListenerTaskManagerException {
		// Read once into a local so a concurrent enqueue replacing the field cannot change which
		// latch is awaited.
		CountDownLatch checkWait = countDownOnCompletion;
		if (checkWait != null) {
			try {
				// await returns false on timeout; tasks may still be running when this exception
				// is thrown.
				if (!checkWait.await(timeoutTime, timeoutTimeUnits)) {
					throw new ListenerTasksWaitTimeoutException("Timed out waiting for these tasks to finish.");
				}
			} catch (InterruptedException e) {
				// The interrupted flag is not restored here; callers see only the wrapped
				// exception.
				throw new ListenerTasksWaitInterruptedException("Interrupted while waiting for these tasks to finish.", e);
			}
		}
	}
	
	/**
	 * Enqueuer abstraction for how a given listener should be scheduled and executed
	 */
	private static interface Enqueuer {
		
		/**
		 * Enqueues the given task.
		 * @param task The task to schedule
		 */
		public void enqueue(NotifierTask task);
	}
	
	/**
	 * Returns a string representation of this class
	 * @return See above
	 */
	@Override
	public final String toString() {
		// Uses the runtime class name, so subclasses show their own name.
		return getClass().getSimpleName() + ":{" + listener + " for " + eventData.getEventContext() + "}";
	}
	
	/**
	 * @return The non-<code>null</code> set of users to run the listener on behalf of
	 */
	private final Set<User> getNotifyUsers(Context context) {
		// A HashSet collapses duplicate users added by NotifyUsers, keeping the latch count equal
		// to the number of distinct recipients.
		Set<User> recipients = new HashSet<User>();
		NotifyUsers notifyUsers = listener.getNotifyUsers();
		notifyUsers.addUsersToNotify(context, eventData.getEventContext(), recipients);
		return recipients;
	}
	
	/**
	 * @return The notifier task to enqueue, for a given recipient user
	 * @param recipient The recipient user
	 */
	private final NotifierTask getNotifierTask(
			User_ recipient) {
		
		// Each task carries the event's confirmation check, which is applied again when the task
		// runs.
		return new NotifierTask(
				listener,
				recipient,
				finalUrl,
				eventData.getConfirmationCheck(),
				eventData.getListenerTaskRequestHeaders(),
				eventData.getEventContext());
	}
	
	/**
	 * Enqueues a notifier task to run the listener for the given recipient and using the given enqueuer.
	 * @param recipient Recipient user
	 * @param countDownOnCompletion {@link CountDownLatch} to count down
	 * @param enqueuer How to enqueue this task
	 */
	private final void enqueueNotifierTask(
			User_ recipient, 
			CountDownLatch countDownOnCompletion, 
			Enqueuer enqueuer) {
		
		final NotifierTask task = getNotifierTask(recipient);	
		// Must be set before enqueue; a task that runs without a latch never counts down and the
		// waiter would time out.
		task.setCountDownLatch(countDownOnCompletion);
		final String event = eventData.getEventContext().getEvent();
		Debug.event.println(
				"Enqueuing listener task: ", 
				listener, 
				" running as ", 
				recipient.getName(), 
				" (", 
				Integer.valueOf(recipient.getId()), 
				") ", 
				"for notification of ", 
				event, 
				" event.");
		// If this throws, the caller's counter is not incremented, so the finally block counts
		// down for this unscheduled task too.
		enqueuer.enqueue(task);														
	}
	
	/**
	 * Counts down for all latches that would have been counted when scheduled but were never scheduled due
	 * to an internal error, thrown exception, etc.
	 * @param countDownOnCompletion The latch to count down
	 * @param latchSize The expected initial value of the latch
	 * @param latchSizeAccountedFor How many notifier tasks were scheduled (or at least were attempted to be scheduled) 
	 * against the latch
	 */
	private static final void countDownCompletionOfNeverScheduledTasks(
			CountDownLatch countDownOnCompletion, 
			int latchSize,
			int latchSizeAccountedFor) {
		
		// Zero or negative when every task was scheduled, in which case no extra countdown
		// happens.
		int manualCountDownCalls = latchSize - latchSizeAccountedFor;
		while (manualCountDownCalls > 0) {
			countDownOnCompletion.countDown();
			manualCountDownCalls--;
		}
	}
}
