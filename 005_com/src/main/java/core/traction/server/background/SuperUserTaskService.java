/*
 * Runs submitted RequestTasks one at a time on a single background worker that acts as the super
 * user, while each submitting thread blocks until its task settles. Callers go through runTask,
 * which wraps the task in an EnqueuedTask, puts it on a shared priority queue and waits on that
 * wrapper's latch. Each background cycle increments cycleNumber and runs ServiceRequestTask as the
 * super user, passing the new number in parameter "c". The run loop started that way polls the
 * queue and executes tasks until the counter moves past the number it was started with. A per-task
 * atomic state machine settles races between the worker starting a task and its caller giving up
 * after a timeout.
 */
package core.traction.server.background;

import com.google.common.collect.ImmutableMap;
import com.bralatix.Traction;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.RequestTimeoutException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.http.ServiceTemporarilyUnavailableException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.util.OperationDurationChecker;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.util.task.RequestTaskService;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class SuperUserTaskService extends BackgroundCyclicThread {
	
	/**
	 * Longest a single poll blocks, so an idle loop rechecks its cycle number at least this often.
	 */
	private static final int QUEUE_TIMEOUT_SECONDS = 30;

	/**
	 * Calls getInstance() first so the outer class, with its singleton and both meters, is
	 * initialized before the meters are registered.
	 */
	public static final class MBeans extends JmxBeanProvider {

		@Override
		public final void registerJmxBeans(JmxRegistry registry) {
			getInstance();
			SERVICE_METER.add(registry);
			CLIENT_METER.add(registry);
		}

	}

	/**
	 * Outcome handed to the waiting caller. COMPLETE also covers a task that finished just as the
	 * caller timed out, CANCELED a task that never started, and STOPPED a task still executing
	 * when the caller gave up.
	 */
	private static enum TaskCompletionStatus {
		CANCELED,
		STOPPED,
		COMPLETE;
	}

	/**
	 * Wraps a caller's task with an atomic lifecycle state and a one-shot latch. The worker moves
	 * it from WAITING to RUNNING to COMPLETE, while the caller's cancel moves WAITING to CANCELED
	 * or RUNNING to STOPPED.
	 */
	private static final class EnqueuedTask implements RequestTask {

		private static enum State {
			WAITING,
			RUNNING,
			COMPLETE,
			STOPPED,
			CANCELED;
		}
		
		/**
		 * Transition applied when the worker picks the task up. A cancellation that got in first
		 * is kept, so execute refuses to run the task; finding RUNNING or COMPLETE means the
		 * wrapper was executed twice.
		 */
		private static final State getStateForExecute(final State current) {
			final State state;
			
			switch (current) {
				case WAITING :
					state = State.RUNNING;
					break;

				case STOPPED:
				case CANCELED:
					state = current;
					break;

				case RUNNING :
				case COMPLETE :
					throw new IllegalStateException(current.toString());

				default:
					throw new AssertionError();
			}
			
			return state;
		}
		
		/**
		 * Transition applied after the wrapped task returns normally; a STOPPED state left by a
		 * caller who gave up mid-run is overwritten with COMPLETE.
		 */
		private static final State getStateForComplete(final State current) {
			final State state;
			
			switch(current) {
				case RUNNING:
				case CANCELED:
				case STOPPED:
					state = State.COMPLETE;
					break;

				case WAITING:
				case COMPLETE:
					throw new IllegalStateException(current.toString());

				default:
					throw new AssertionError();
			}
			
			return state;
		}
		
		/**
		 * Transition applied when the caller gives up. Cancelled, stopped and complete states stay
		 * unchanged, so repeated cancels have no further effect.
		 */
		private static final State getStateForCancel(final State current) {
			final State state;
			
			switch (current) {
				case WAITING :
					state = State.CANCELED;
					break;

				case RUNNING :
					state = State.STOPPED;
					break;

				case STOPPED :
				case CANCELED :
					state = current;
					break;
					
				case COMPLETE:
					state = current;
					break;
				
				default:
					throw new AssertionError();
			}
			
			return state;
		}
		
		private final RequestTask task;
		private final AtomicReference<State> state;
		/**
		 * Counted down once by the worker in executeNextTask's finally block, whether the task
		 * ran, was refused or failed.
		 */
		private final CountDownLatch completion;
		
		private EnqueuedTask(final RequestTask task) {
			this.task = task;
			this.state = new AtomicReference<>(State.WAITING);
			this.completion = new CountDownLatch(1);
		}
		
		@Override
		public final String toString() {
			return getId();
		}
		
		@Override
		public final void execute(final Context context) {
			// updateAndGet makes the check-and-claim atomic against a concurrent cancel(), so
			// exactly one side wins: either the task runs here, or it is refused.
			final State updated = state.updateAndGet(EnqueuedTask::getStateForExecute);
			
			switch (updated) {
				case RUNNING :
					// Only actual execution is charged to the service meter; refused tasks are not
					// timed.
					try (final Resource runningTimer = startServiceTimer()) {
						task.execute(context);
					}
					break;

				// Refusals surface as RequestTimeoutException, which executeNextTask logs as an
				// abort without calling onError.
				case STOPPED:
					throw new RequestTimeoutException("The task was stopped by the requester.");

				case CANCELED:
					throw new RequestTimeoutException("The task was canceled by the requester.");

				case COMPLETE :
					throw new AssertionError();

				case WAITING :
					throw new AssertionError();

				default:
					throw new AssertionError();
			}
			
			// Reached only if task.execute returned normally; an exception leaves the state
			// untouched and propagates to executeNextTask.
			final State updated2 = state.updateAndGet(EnqueuedTask::getStateForComplete);				
			switch (updated2) {
				case COMPLETE :
					//	Expected, so nowt to do.
					break;

				case CANCELED:
					throw new AssertionError();

				case RUNNING:
					throw new AssertionError();

				case STOPPED:
					throw new AssertionError();

				case WAITING :
					throw new AssertionError();

				default:
					throw new AssertionError();
			}
		}

		@Override
		public final void onError(final Exception e) {
			task.onError(e);
		}
		
		@Override
		public final String getId() {
			return task.getId();
		}
		
		@Override
		public final int getPriority() {
			return task.getPriority();
		}

		@Override
		public final int getTimeoutSeconds() {
			return task.getTimeoutSeconds();
		}
		
		/**
		 * Blocks the caller until the latch opens; a timeout of zero or less means wait
		 * indefinitely. On timeout the result comes from cancel(). For example, with a 10-second
		 * timeout, a task still queued after 10 seconds becomes CANCELED, one already executing
		 * becomes STOPPED, and one that finished between the timeout and the cancel reports
		 * COMPLETE.
		 */
		public final TaskCompletionStatus waitForCompletion() {
			final int timeoutSeconds = task.getTimeoutSeconds();

			final boolean finished;
			try {
				if (timeoutSeconds > 0) {
					finished = completion.await(timeoutSeconds, TimeUnit.SECONDS);
				} else {
					completion.await();
					finished = true;
				}
			} catch (final InterruptedException e) {
				Debug.logWarning(Debug.background, e, this + " was interrupted while waiting to run");
				// Restores the interrupt flag that await cleared, and cancels the task before
				// failing so a queued task is refused instead of run.
				Thread.currentThread().interrupt();
				cancel();
				throw new TractionRuntimeException("Request was interrupted while waiting for a result.");
			}

			if (finished) {
				return TaskCompletionStatus.COMPLETE;
			}
		
			return cancel();
		}
		
		public final void onComplete() {
			completion.countDown();
		}
		
		private final TaskCompletionStatus cancel() {
			final TaskCompletionStatus status;
			
			final State updated = state.updateAndGet(EnqueuedTask::getStateForCancel);				

			switch (updated) {
				case CANCELED :
					status = TaskCompletionStatus.CANCELED;
					break;

				case COMPLETE:
					status = TaskCompletionStatus.COMPLETE;
					break;

				case RUNNING:
					throw new AssertionError();

				case STOPPED:
					status = TaskCompletionStatus.STOPPED;
					break;

				case WAITING:
					throw new AssertionError();

				default:
					throw new AssertionError();
			}
			
			return status;
		}

	}
	
	public static final SuperUserTaskService getInstance() {
		return instance;
	}

	private static final Resource startServiceTimer() {
		return SERVICE_METER.getTimer().start();
	}

	private static final Resource startClientTimer() {
		return CLIENT_METER.getTimer().start();
	}

	/**
	 * Body of each background cycle: it names the current thread and enters the queue-draining
	 * loop in run.
	 */
	private final class ServiceRequestTask implements RequestTask {

		@Override
		public final String toString() {
			return "SuperUserTaskService task";
		}

		@Override
		public final void execute(Context context) {
			ThreadsUtil.tryToSetCurrentThreadName("superuser-task-service");
			
			SuperUserTaskService.this.run(context);
		}

		@Override
		public final void onError(final Exception e) {
			Debug.logError(e, "Unexpected error in superuser task service");
		}

		@Override
		public final String getId() {
			return "superuser-task-service-requesttask";
		}
	}
	
	/**
	 * Held for one run loop. close releases the single-loop flag so a later cycle may enter, and
	 * shouldContinue turns false once a newer cycle has incremented cycleNumber. For example, a
	 * loop started with c=4 stops after its current poll or task once the counter reaches 5.
	 */
	private final class TaskLoopRegistration implements AutoCloseable {

		private final int currentCycleNumber;
		
		private TaskLoopRegistration(final int currentCycleNumber) {
			this.currentCycleNumber = currentCycleNumber;
		}

		@Override
		public final void close() {
			taskLoopRunning.compareAndSet(true, false);
		}

		public boolean shouldContinue() {
			boolean hasHungUp;
			
			if (this.currentCycleNumber != cycleNumber.get()) {
				hasHungUp = true;
			} else {
				hasHungUp = false;
			}
			
			return !hasHungUp;
		}
		
	}
	
 	private static final String METER_GROUP_NAME = "superUserTasks";

 	private static final SuperUserTaskService instance = new SuperUserTaskService();

 	private final PriorityBlockingQueue<EnqueuedTask> queue = new PriorityBlockingQueue<>();
 	private final ServiceRequestTask serviceRequestTask = new ServiceRequestTask();

 	/**
 	 * Task the worker is executing now, or null. It is read and written only under this object's
 	 * monitor, so interrupt(EnqueuedTask) cannot race the worker clearing it.
 	 */
 	private EnqueuedTask runningTask = null;
	
	private static final Meter SERVICE_METER = new Meter(METER_GROUP_NAME, "service", "Time spent executing tasks.");
	private static final OperationDurationChecker SERVICE_DURATION_CHECKER = OperationDurationChecker.getInstance(Duration.ofSeconds(5L), Duration.ofSeconds(3L), Duration.ofSeconds(1L));

	private static final Meter CLIENT_METER = new Meter(METER_GROUP_NAME, "client", "Time client spent waiting for a task to complete (including time waiting in queue, and including tasks not completed for whatever reason).");
	private static final OperationDurationChecker CLIENT_DURATION_CHECKER = OperationDurationChecker.getInstance(Duration.ofMillis(5500L), Duration.ofMillis(3500L), Duration.ofMillis(1500L));

	private static final String PARAM_NAME_CYCLE_NUMBER = "c";
	
 	/**
 	 * Incremented once per doACycle; each loop remembers the value it was launched with and exits
 	 * once the counter moves on.
 	 */
 	private final AtomicInteger cycleNumber = new AtomicInteger(0);
 	/**
 	 * True while a run loop is active. enterTaskLoop sets it with compareAndSet, so a second
 	 * concurrent loop fails instead of draining the same queue.
 	 */
 	private final AtomicBoolean taskLoopRunning = new AtomicBoolean(false);

	private SuperUserTaskService() {
		super("superuser-task-service-wrapper");
	}
	
	/**
	 * Ready only once the background thread has been started and is still running.
	 */
	public final boolean isReady() {
		if (wasStarted() && isRunning()) {
			//	Backend thread has been started.
		} else {
			return false;	//	not ready
		}
		
		return true;	//	ready
	}
	
	/**
	 * Fails before enqueuing: ServiceTemporarilyUnavailableException when the service will not
	 * run, and distinct errors for a worker that has not started yet versus one that started and
	 * then stopped.
	 */
	public final void runTask(final RequestTask task) {
		if (!willRun()) {
			throw new ServiceTemporarilyUnavailableException();
		}

		if (!isRunning()) {
			if (wasStarted()) {
				//	Was started, but is no longer running.
				throw new TractionRuntimeException("The required task service has unexpectedly stopped. The server should be restarted.");
			} else {
				throw new IllegalStateException("The required task service is not yet running.");
			}
		}
		
		// The client meter spans the whole wait, including queue time and calls that end in a
		// timeout or an error.
		try (final Resource runningTimer = startClientTimer(); ) {
			runTaskImpl(task);
		}
	}
	
	/**
	 * An enqueue failure goes to task.onError instead of being thrown. Otherwise the caller blocks
	 * until the task settles, and a caller that gave up gets RequestTimeoutException.
	 */
	private final void runTaskImpl(final RequestTask task) {
		final EnqueuedTask wrapped;
		
		try {

			wrapped = new EnqueuedTask(task);
			
			queue.offer(wrapped);
			
		} catch (final RuntimeException e) {
			task.onError(new TractionRuntimeException("Failed to enqueue the required task", e));
			return;
		}

		final TaskCompletionStatus status = wrapped.waitForCompletion();		
		
		switch (status) {
			case COMPLETE:
				//	Nothing to do.
				break;
				
			case CANCELED:
				throw new RequestTimeoutException();
			
			case STOPPED:
				// The task is still executing, so the worker is interrupted, but only if it is
				// still on this task, before the caller fails.
				interrupt(wrapped);
				throw new RequestTimeoutException();
				
			default:
				throw new AssertionError();
		}
	}

	@Override
	protected final long getCycleIntervalSecs() {
		return 3;
	}

	@Override
	protected final boolean shouldRunACycle() {
		return true;
	}

	/**
	 * Each cycle passes its new counter value to the loop as URL parameter c, which is how
	 * enterTaskLoop learns its cycle number. The loop runs inside this call, on the current
	 * thread.
	 */
	@Override
	protected final void doACycle(final Date cycleRunTime) throws InterruptedBackgroundCyclicTaskException {
		final int currentCycleNumber = cycleNumber.incrementAndGet();
		
		RequestTaskService.runInCurrentThreadAsUser(serviceRequestTask, Engine.atoms.getSuperUser(), TractionUrlGenerator.getReadWriteFormAction(), ImmutableMap.of(PARAM_NAME_CYCLE_NUMBER, Integer.toString(currentCycleNumber)));
	}

	/**
	 * Startup gate: views must be generatable, the current journal initialized and appending
	 * records allowed. Each unmet condition logs and returns false.
	 */
	@Override
	protected final boolean wouldBeReadyToRun() {
		if (Traction.isReadyToGenerateViews()) {
			//	The server has finished starting up; so views can be generated.
		} else {
			Debug.background.println("Super-user task service waiting for startup to finish.");
			return false;
		}
		
		if (Engine.admin.getJournalManager().currentJournalInitialized()) {
			//	The current journal has been initialized.
		} else {
			Debug.background.println("Super-user task service waiting for startup to finish.");
			return false;
		}

		if (Engine.startup.getIsSafeToAppendRecords()) {
			//	Records can be appended.
		} else {
			Debug.background.println("Super-user task service waiting for startup to finish.");
			return false;
		}

		return true;
	}

	/**
	 * Drains the queue until the registration reports a newer cycle or a poll is interrupted.
	 * Try-with-resources clears taskLoopRunning on every exit path, including exceptions.
	 */
	private final void run(final Context context) {
		if (context == null) {
			throw new NullPointerException("Context");
		}
		
		try (final TaskLoopRegistration loop = enterTaskLoop(context)) {
			while (true) {

				if (loop.shouldContinue()) {
					//	I'm not hung up.
				} else {
					return;
				}
				
				EnqueuedTask nextTask;
				try {
					nextTask = getNextTask();
				} catch (final InterruptedException e) {
					Debug.logInfo(this + " interrupted; view terminating (wrapper will cycle again if necessary)");
					return;
				}
				
				// A poll that times out after 30 seconds returns null, which just loops back to
				// recheck the cycle number.
				if (nextTask == null) {
					//	No task to run.
				} else {
					executeNextTask(context, nextTask);
				}
			}
		}
	}

	private final boolean shouldContinueTaskLoop(final int currentCycleNumber) {
		if (Engine.shutdown.inShutdown()) {
			Debug.logInfo(getThreadName() + " view terminating (server shutting down).");
			return false;	//	terminate
		} else {
			//	Not shutting down.
		}

		if (currentCycleNumber == cycleNumber.get()) {
			//	Still in the same loop.
		} else {
			Debug.logInfo(getThreadName() + " hung up; view terminating (wrapper will cycle again if necessary)");
			return false;	//	terminate
		}
		
		return true;	//	run the loop.
	}

	private final TaskLoopRegistration enterTaskLoop(final Context context) {
		final boolean changedFromStopped = taskLoopRunning.compareAndSet(false, true);
		
		if (changedFromStopped) {
			//	Good to begin our job.
		} else {
			throw new IllegalStateException("This service is already executing.");
		}
		
		// Reads back the c parameter set by doACycle, defaulting to 1 when it is absent.
		final int currentCycleNumber = context.getOriginalUrl().getIntProperty(PARAM_NAME_CYCLE_NUMBER, 1);
		
		final TaskLoopRegistration loop = new TaskLoopRegistration(currentCycleNumber);
		
		return loop;
	}
	
	private final EnqueuedTask getNextTask() throws InterruptedException {
		final EnqueuedTask nextTask = queue.poll(QUEUE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		return nextTask;
	}
	
	/**
	 * Clears runningTask before counting down the latch, so a caller woken by completion cannot
	 * interrupt the worker over a finished task. Thread.interrupted() also clears any interrupt
	 * flag left on the thread, so the next poll is not cut short.
	 */
	private final void executeNextTask(final Context context, final EnqueuedTask task) {
		setRunningTask(task);
		
		try {
			Debug.background.println(this, " running ", task);

			task.execute(context);

			if (Thread.interrupted()) {
				throw new InterruptedException("The task completed, but the worker thread has been interrupted.");
			}
		} catch (final RequestTimeoutException e) {
			Debug.logInfo(e, "SuperUserTaskService task " + task + " aborted");
		} catch (final InterruptedException e) {
			Debug.logInfo(e, "SuperUserTaskService task " + task + " interrupted");
		} catch (final RuntimeException e) {
			Debug.logError(e, "SuperUserTaskService task " + task + " encountered an unexpected error");
			task.onError(e);
		} finally {
			setRunningTask(null);
			task.onComplete();
		}
	}
	
	private final synchronized void setRunningTask(final EnqueuedTask task) {
		runningTask = task;
	}

	private final synchronized boolean isRunning(final EnqueuedTask task) {
		if (runningTask == task) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Synchronized like setRunningTask, so the inherited interrupt() is called only while this
	 * task is still the running one.
	 */
	private final synchronized void interrupt(final EnqueuedTask task) {
		if (isRunning(task)) {
			interrupt();
		} else {
			//	The task already completed.
		}
	}
	
}
