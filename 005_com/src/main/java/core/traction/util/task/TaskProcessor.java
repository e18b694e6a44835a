/*
 * Runs background work on four named priority queues, each drained by its own daemon thread. The
 * public enqueue overloads wrap a RequestTask or Taskable into a Task and then into a TimedTask. A
 * TimedTask starts the processor's meter and, on the three blocking processors, holds an operation
 * registration with the shutdown tracker until the task ends. Threads start only when a
 * ServerStartedEvent reaches listeners registered by startWhenWebServerStarted, so that call must
 * come first. Until then, tasks only accumulate in the queues.
 */
package core.traction.util.task;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.event.ServerStartedEvent;
import core.traction.event.ServerStoppedEvent;
import core.traction.journal.atom.User_;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import tsi.admin.ServerAdmin;

public final class TaskProcessor implements Runnable {
	/**
	 * Adds the meters of all four processors to the JMX registry, one add per processor.
	 */
	public static final class MBeans extends JmxBeanProvider {
		@Override
		public final void registerJmxBeans(JmxRegistry registry) {
			blocking.meter.add(registry);
			nonblocking.meter.add(registry);
			blockingPriorityTaskRunner.meter.add(registry);
			blockingTaskScheduler.meter.add(registry);
		}
	}

	/**
	 * Keeps the user ID rather than the User_ and looks the user up when run. Its fixed priority 0
	 * sorts after any positive priority: against NORM_PRIORITY 5, -compare(0, 5) = 1.
	 */
	private static class EnqueuedTask implements Taskable {
		private final RequestTask task;
		private final int userId;
		private final String servletRoot;
		private final Map<String, String> extraParameters;

		public EnqueuedTask(RequestTask task, int userId, String servletRoot, Map<String, String> extraParameters) {
			this.task = task;
			this.userId = userId;
			this.servletRoot = servletRoot;
			this.extraParameters = extraParameters;
		}

		@Override
		public final void run() {
			RequestTaskService.runInSeparateThreadAsUser(task, Engine.atoms.getUser(userId), servletRoot, extraParameters);
		}

		@Override
		public final int getPriority() {
			return 0;
		}

		@Override
		public final String toString() {
			return "EnqueuedTask {" + task + " as user ID " + userId + "}";
		}
	}

	/**
	 * Used by the blocking processors to register each task, by its text, as a critical background
	 * operation. ServerShuttingDownException must be unchecked because Function.apply declares no
	 * checked exceptions. It is logged and rethrown, so enqueue fails while the server is shutting
	 * down.
	 */
	private static final Function<Task, OperationRegistration> BLOCKING_TASK_OPERATION_REGISTRATION_PROVIDER = new Function<Task, OperationRegistration>() {
		@Override
		public final OperationRegistration apply(Task task) throws ServerShuttingDownException {
			try {
				return Engine.shutdown.getOperationsTracker().criticalBackgroundTasks().getOperationRegistration(task.toString());
			} catch (ServerShuttingDownException e) {
				Debug.logWarning("Failed to enqueue task " + task + " because the server is shutting down.");
				throw e;
			}
		}
	};

	public static final String THREAD_NAME_PREFIX = "taskqueue-";
	private static final String NAME_BLOCKING = "blocking";
	private static final String NAME_NON_BLOCKING = "nonblocking";
	private static final String NAME_BLOCKING_PRIORITY_TASK_RUNNER = "blockingPriorityTaskRunner";
	private static final String NAME_BLOCKING_TASK_SCHEDULER = "blockingTaskScheduler";
	private static final String METER_GROUP_NAME = "processors";
	private static final String METER_DESCRIPTION_SUFFIX = " (Current count represents enqueued or running tasks; total represents completed tasks. Times represent the time from enqueuing to completion.)";

	private static final TaskProcessor createInstance(String name, String description, boolean preventShutdown) {
		return new TaskProcessor(name, getOperationRegistrationProvider(preventShutdown), createMeter(name, description));
	}

	/**
	 * A null provider means tasks get no registration; getOperationRegistration checks for this.
	 */
	private static final Function<Task, OperationRegistration> getOperationRegistrationProvider(boolean preventShutdown) {
		if (preventShutdown) {
			return BLOCKING_TASK_OPERATION_REGISTRATION_PROVIDER;
		} else {
			return null;
		}
	}

	private static final Meter createMeter(String name, String description) {
		return new Meter(METER_GROUP_NAME, name, description + METER_DESCRIPTION_SUFFIX);
	}

	/**
	 * The four processors are built during class initialization, each with its own queue, thread
	 * and meter; only nonblocking has no registration provider.
	 */
	private static final TaskProcessor blocking = createInstance(NAME_BLOCKING, "General blocking task queue.", true);
	private static final TaskProcessor nonblocking = createInstance(NAME_NON_BLOCKING, "General non-blocking task queue.", false);
	private static final TaskProcessor blockingPriorityTaskRunner = createInstance(NAME_BLOCKING_PRIORITY_TASK_RUNNER, "Blocking task queue for priority task running.", true);
	private static final TaskProcessor blockingTaskScheduler = createInstance(NAME_BLOCKING_TASK_SCHEDULER, "Blocking task queue for background task scheduling.", true);

	/**
	 * A poll that times out returns null, and the run loop simply polls again.
	 */
	private static final int TIMEOUT_SECONDS = 60;

	/**
	 * Until this runs and the start event is posted, no processor thread starts, because
	 * thread.start is called only from onServerStarted.
	 */
	public static final void startWhenWebServerStarted() {
		ServerAdmin.events.register(blocking.serverLifecycleEventListener());
		ServerAdmin.events.register(nonblocking.serverLifecycleEventListener());
		ServerAdmin.events.register(blockingPriorityTaskRunner.serverLifecycleEventListener());
		ServerAdmin.events.register(blockingTaskScheduler.serverLifecycleEventListener());
	}

	/**
	 * Critical work goes to the processor whose tasks hold a shutdown registration while queued
	 * and running; other work goes to the one that holds none.
	 */
	public static final TaskProcessor getGeneralProcessor(boolean critical) {
		if (critical) {
			return TaskProcessor.blocking();
		} else {
			return TaskProcessor.nonblocking();
		}
	}

	public static final TaskProcessor blocking() {
		return blocking;
	}

	public static final TaskProcessor nonblocking() {
		return nonblocking;
	}

	public static final TaskProcessor blockingPriorityTaskRunner() {
		return blockingPriorityTaskRunner;
	}

	public static final TaskProcessor blockingTaskScheduler() {
		return blockingTaskScheduler;
	}

	/**
	 * Inner class, so it uses the owning processor's meter. The meter starts in the constructor,
	 * so measured times include time spent waiting in the queue. Ordering delegates to Task.
	 */
	private final class TimedTask implements Comparable<TimedTask> {
		private final Task task;
		private final OperationRegistration reg;
		private final long startNanos;

		private TimedTask(Task task, OperationRegistration reg) {
			this.task = task;
			this.reg = reg;
			this.startNanos = meter.start();
		}

		public final Task getTask() {
			return task;
		}

		/**
		 * Called from runTask after the task runs, or from enqueue if the add fails.
		 */
		public final void onEnd() {
			meter.end(startNanos);
			IOUtil.close(reg);
		}

		@Override
		public final int compareTo(TimedTask other) {
			return task.compareTo(other.task);
		}
	}

	/**
	 * The head is the task with the highest priority by Task.compareTo; PriorityBlockingQueue
	 * gives no order among equal priorities.
	 */
	private final PriorityBlockingQueue<TimedTask> queue = new PriorityBlockingQueue<>();

	private final Thread thread;
	private final String name;
	private final Function<Task, OperationRegistration> registrationProvider;
	private final Meter meter;

	private TaskProcessor(String name, Function<Task, OperationRegistration> registrationProvider, Meter meter) {
		this.name = name;
		this.registrationProvider = registrationProvider;
		this.meter = meter;
		// The thread is created here but started only on ServerStartedEvent; as a daemon it does
		// not keep the JVM alive.
		this.thread = new Thread(this, THREAD_NAME_PREFIX + name());
		thread.setDaemon(true);
	}

	@Override
	public final String toString() {
		return "TaskProcessor:" + name();
	}

	private final String name() {
		return name;
	}

	/**
	 * The returned object is registered on ServerAdmin.events; its synchronized handlers lock on
	 * this listener object.
	 */
	private final Object serverLifecycleEventListener() {
		return new Object() {
			@Subscribe
			public final synchronized void onServerStarted(ServerStartedEvent event) {
				try {
					// A Thread can be started only once, so a second start event becomes an
					// IllegalStateException.
					thread.start();
				} catch (IllegalThreadStateException e) {
					throw new IllegalStateException("TaskProcessor (" + name() + ") already started.", e);
				}
			}

			@Subscribe
			public final synchronized void onServerStopped(ServerStoppedEvent event) {
				// Only logs and does not drain the queue; a nonzero remaining count is written to
				// the error stream.
				int sz = queue.size();
				PrintWriter log;
				if (sz > 0) {
					log = Debug.err;
				} else {
					log = Debug.log;
				}
				log.println(TaskProcessor.this + " shutting down - " + sz + " tasks remaining");
			}
		};
	}

	public final void enqueue(RequestTask task, User_ user) {
		enqueue(task, user, TractionUrlGenerator.getReadWriteFormAction());
	}

	public final void enqueue(RequestTask task, User_ user, String servletRoot) {
		enqueue(task, user, servletRoot, null);
	}

	public final void enqueue(RequestTask task, User_ user, String servletRoot, Map<String, String> extraParameters) {
		// With no current journal, the error is reported through task.onError rather than thrown,
		// and the null checks below are not reached.
		if (!ServerAdmin.hasCurrentJournal()) {
			IllegalStateException e = new IllegalStateException("The task processor " + this + " is unavailable when running TeamPage without a journal.");
			task.onError(e);
		} else {
			Objects.requireNonNull(task, "task");
			Objects.requireNonNull(user, "user");
			// An invalid user is thrown to the caller instead of going to task.onError.
			if (!user.isValid()) {
				throw new IllegalArgumentException("Invalid user");
			} else {
				try {
					// Failures here, including ServerShuttingDownException from the registration
					// provider, are handed to task.onError.
					enqueue(new Task(new EnqueuedTask(task, user.getId(), servletRoot, extraParameters)));
				} catch (Exception e) {
					Debug.log.println("Failed to enqueue a task for " + task + " in " + this);
					task.onError(e);
				}
			}
		}
	}

	public final void enqueue(Taskable task) {
		Objects.requireNonNull(task, "task");
		try {
			enqueue(new Task(task));
		} catch (Exception e) {
			Debug.logError(e, "Failed to enqueue a task for " + task + " in " + this);
		}
	}

	/**
	 * The registration is obtained before the TimedTask is built. If the provider throws, the
	 * exception reaches the caller before any meter is started.
	 */
	public final void enqueue(Task task) {
		Objects.requireNonNull(task, "task");
		OperationRegistration reg = getOperationRegistration(task);
		TimedTask timedTask = new TimedTask(task, reg);
		boolean enqueued = false;
		try {
			Debug.background.println(this, " enqueueing ", task);
			// The queue is unbounded, so the catch covers other failures; the finally block then
			// stops the meter and closes the registration for a task that was never queued.
			queue.add(timedTask);
			enqueued = true;
		} catch (Exception e) {
			Debug.logError(e, "Failed to enqueue the task " + task + " in " + this);
		} finally {
			if (!enqueued) {
				timedTask.onEnd();
			}
		}
	}

	/**
	 * Task exceptions are logged and not rethrown, so one failing task does not end the thread;
	 * onEnd runs in the finally block either way.
	 */
	private final void runTask(TimedTask timedTask) {
		Task task = timedTask.getTask();
		try {
			Debug.background.println(this, " running ", task);
			task.run();
		} catch (Exception e) {
			Debug.logError(e, "TaskProcessor (" + name() + ") encountered an unexpected error while executing the task " + task);
		} finally {
			timedTask.onEnd();
		}
	}

	@Override
	public final void run() {
		// Loops forever. An InterruptedException from poll is caught below, logged as a warning,
		// and polling continues.
		while (true) {
			try {
				TimedTask nextTask = getNextTask();
				if (nextTask != null) {
					runTask(nextTask);
				}
			} catch (Exception e) {
				Debug.logWarning(Debug.background, e, "There was an unexpected error running a background task");
			}
		}
	}

	private final TimedTask getNextTask() throws InterruptedException {
		return queue.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
	}

	private final OperationRegistration getOperationRegistration(Task task) {
		if (registrationProvider == null) {
			return null;
		} else {
			return registrationProvider.apply(task);
		}
	}
}
