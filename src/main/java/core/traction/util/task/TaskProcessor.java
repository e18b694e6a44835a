package core.traction.util.task;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.Configuration;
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

/**
 * A TaskProcessor runs {@link Task}s from a priority queue on a single
 * daemon thread, which is started once the server has started.
 */
public final class TaskProcessor implements Runnable {

  /**
   * Thread name prefix.
   */
  public static final String THREAD_NAME_PREFIX = "taskqueue-";
  
  /**
   * Publishes the meters of all four processors.
   */
  public static final class MBeans extends JmxBeanProvider {
    
    public MBeans(Configuration config) {
      super(config);
    }

    @Override
    public final void registerJmxBeans(JmxRegistry jmx) {
      blocking.meter.add(jmx);
      nonblocking.meter.add(jmx);
      blockingPriorityTaskRunner.meter.add(jmx);
      blockingTaskScheduler.meter.add(jmx);
    }
    
  }
  
  /**
   * Stores the user id instead of the user object. The user is resolved again via Engine.atoms
   * when the task runs.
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
      // Runs in a separate thread, so this processor's thread only hands the task off and does not
      // wait for it to finish.
      RequestTaskService.runInSeparateThreadAsUser(task, Engine.atoms.getUser(userId), servletRoot, extraParameters);
    }
    
    /**
     * Every enqueued request task gets priority 0.
     */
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
   * Registers each enqueued task as a critical background operation.
   */
  private static final Function<Task, OperationRegistration> BLOCKING_TASK_OPERATION_REGISTRATION_PROVIDER = new Function<Task, OperationRegistration>() {

    // Registers the task as a critical background operation, so shutdown waits for it until the
    // registration is closed.
    @Override
    public final OperationRegistration apply(Task task) throws ServerShuttingDownException {
      try {
        return Engine.shutdown.getOperationsTracker().criticalBackgroundTasks()
            .getOperationRegistration(task.toString());
      } catch (ServerShuttingDownException e) {
        Debug.logWarning("Failed to enqueue task " + task + " because the server is shutting down.");
        // Rethrown so that enqueueing is refused during shutdown instead of running the task
        // unregistered.
        throw e;
      }
    }
    
  };
  
  private static final String NAME_BLOCKING = "blocking";
  private static final String NAME_NON_BLOCKING = "nonblocking";
  private static final String NAME_BLOCKING_PRIORITY_TASK_RUNNER = "blockingPriorityTaskRunner";
  private static final String NAME_BLOCKING_TASK_SCHEDULER = "blockingTaskScheduler";
  private static final String METER_GROUP_NAME = "processors";
  private static final String METER_DESCRIPTION_SUFFIX =
      " (Current count represents enqueued or running tasks; total represents completed tasks. "
      + "Times represent the time from enqueuing to completion.)";

  /**
   * Creates an instance
   */
  private static final TaskProcessor createInstance(String name, String description, 
      boolean preventShutdown) {
    return new TaskProcessor(name, getOperationRegistrationProvider(preventShutdown),
        createMeter(name, description));
  }
  
  /**
   * The operation registration provider is only used if preventShutdown is true. 
   */
  private static final Function<Task, OperationRegistration> getOperationRegistrationProvider(boolean preventShutdown) {
    // A null provider means tasks never hold back shutdown.
    return preventShutdown ? BLOCKING_TASK_OPERATION_REGISTRATION_PROVIDER : null;
  }
  
  /**
   * Gets a meter for the given name and description.
   */
  private static final Meter createMeter(String name, String description) {
    return new Meter(METER_GROUP_NAME, name, description + METER_DESCRIPTION_SUFFIX);
  }
  
  /**
   * The general task queue. This queue is blocking so the server
   * will not shutdown until all tasks in this queue are finished.
   */
  private static final TaskProcessor blocking = createInstance(
      NAME_BLOCKING, "General blocking task queue.", true);
  
  /**
   * The general task queue. This queue is non-blocking so the server
   * can shutdown while tasks are running.
   */
  private static final TaskProcessor nonblocking = createInstance(
      NAME_NON_BLOCKING, "General non-blocking task queue.", false);
  
  /**
   * Task queue for priority task running. This queue is blocking so the server
   * will not shutdown until all tasks in this queue are finished.
   */
  private static final TaskProcessor blockingPriorityTaskRunner = createInstance(
      NAME_BLOCKING_PRIORITY_TASK_RUNNER, "Blocking task queue for priority task running.", true);
  
  /**
   * Task queue for background task scheduling. This queue is blocking so the server
   * will not shutdown until all tasks in this queue are finished.
   */
  private static final TaskProcessor blockingTaskScheduler = createInstance(
      NAME_BLOCKING_TASK_SCHEDULER, "Blocking task queue for background task scheduling.", true);

  /**
   * Gets the task processor for background task scheduling.
   */
  public static final TaskProcessor blockingTaskScheduler() {
    return blockingTaskScheduler;
  }
  
  /**
   * 60-second timeout to poll for the next task
   */
  private static final int TIMEOUT_SECONDS = 60;

  /**
   * Starts the processor threads once the server has started.
   */
  public static final void startWhenWebServerStarted() {
    Engine.events.register(blocking.serverLifecycleEventListener());
    Engine.events.register(nonblocking.serverLifecycleEventListener());
    Engine.events.register(blockingPriorityTaskRunner.serverLifecycleEventListener());
    Engine.events.register(blockingTaskScheduler.serverLifecycleEventListener());
  }

  /**
   * Gets the blocking processor for critical tasks, otherwise the non-blocking one.
   */
  public static final TaskProcessor getGeneralProcessor(boolean critical) {
    return critical ? blocking : nonblocking;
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
  
  /**
   * Pairs a task with its meter start time and its operation registration. The registration is
   * released when the task ends.
   */
  private final class TimedTask implements Comparable<TimedTask>{
    
    private final Task task;
    
    private final OperationRegistration reg;
    
    private final long startNanos;
    
    private TimedTask(Task task, OperationRegistration reg) {
      this.task = task;
      this.reg = reg;
      // The meter starts at enqueue time, so the recorded duration includes the time spent waiting
      // in the queue.
      this.startNanos = meter.start();
    }
    
    public final Task getTask() {
      return this.task;
    }

    /**
     * Must run exactly once per task: after it runs, or when enqueueing fails. Otherwise the meter
     * count and the shutdown registration leak.
     */
    public final void onEnd() {
      meter.end(startNanos);
      IOUtil.close(reg);
    }

    @Override
    public final int compareTo(TimedTask o) {
      // The queue order comes entirely from Task.compareTo.
      return task.compareTo(o.task);
    }

  } 

  private final PriorityBlockingQueue<TimedTask> queue = new PriorityBlockingQueue<TimedTask>();

  private final Thread thread;

  private final String name;
  
  // possibly null for no reg provider (no blocking ops)
  private final Function<Task, OperationRegistration> registrationProvider;
  
  private final Meter meter;

  private TaskProcessor(String name, Function<Task, OperationRegistration> registrationProvider,
      Meter meter) {
    this.name = name;
    this.registrationProvider = registrationProvider;
    this.meter = meter;
    
    // For example, the "blocking" processor's thread is named "taskqueue-blocking".
    this.thread = new Thread(this, THREAD_NAME_PREFIX + name());
    // Daemon thread, so this loop never keeps the JVM alive by itself.
    this.thread.setDaemon(true);
  }
  
  @Override
  public final String toString() {
    return "TaskProcessor:" + name();
  }
  
  private final String name() {
    return this.name;
  }
  
  private final Object serverLifecycleEventListener() {
    return new Object() {
      @Subscribe
      public final synchronized void onServerStarted(ServerStartedEvent e) {
        try {
          // A Thread can be started only once. A second ServerStartedEvent is reported as
          // IllegalStateException.
          thread.start();
        } catch (IllegalThreadStateException ex) {
          throw new IllegalStateException("TaskProcessor (" + name() + ") already started.", ex);
        }
      }

      @Subscribe
      public final synchronized void onServerStopped(ServerStoppedEvent e) {
        // Debug the remaining tasks
        int sz = queue.size();
        // Queued tasks are only counted and reported here, not run or drained.
        PrintWriter log = (sz > 0) 
            ? Debug.err // use the error stream to draw attention 
            : Debug.log; // use log as this is normal
        log.println(TaskProcessor.this + " shutting down - " + sz + " tasks remaining");
      }
      
    };
  }
  
  /**
   * Enqueues a {@link RequestTask} to run in a separate thread as the
   * provided {@link User_} using the default servlet root.
   */
  public final void enqueue(RequestTask task, User_ user) {
    enqueue(task, user, TractionUrlGenerator.getReadWriteFormAction());
  }
  
  /**
   * Enqueues a {@link RequestTask} to run in a separate thread as the
   * provided {@link User_} using the specified servlet root.
   */
  public final void enqueue(RequestTask task, User_ user, String servletRoot) {
    enqueue(task, user, servletRoot, null);
  }
  
  /**
   * Enqueues a {@link RequestTask} to run in a separate thread as the
   * provided {@link User_} using the specified servlet root and parameters.
   */
  public final void enqueue(RequestTask task, User_ user, String servletRoot, Map<String, String> extraParameters) {
    // All failures, including null or invalid arguments, are routed to task.onError instead of
    // being thrown to the caller.
    try {
      Objects.requireNonNull(task, "task");
      Objects.requireNonNull(user, "user");
      if (!user.isValid()) {
        throw new IllegalArgumentException("Invalid user.");
      }
      enqueue(new Task(new EnqueuedTask(task, user.getId(), servletRoot, extraParameters)));
    } catch (Exception e) {
      Debug.log.println("Failed to enqueue a task for " + task + " in " + this);
      task.onError(e);
    }
  }
  
  /**
   * Wraps a Taskable in a Task. Any failure is logged, not thrown.
   */
  public final void enqueue(Taskable task) {
    Objects.requireNonNull(task, "task");
    
    try {
      enqueue(new Task(task));
    } catch (Exception e) {
      Debug.logError(e, "Failed to enqueue a task for " + task +  " in " + this);
    }
  }

  public final void enqueue(Task task) {
    Objects.requireNonNull(task, "task");
    
    if (!ServerAdmin.hasCurrentJournal()) {
      throw new IllegalStateException("The task processor " + this + " is unavailable when running TeamPage without a journal.");
    }

    boolean enqueued = false;
    // The registration is taken before queueing. A ServerShuttingDownException from the provider
    // propagates before anything is queued.
    OperationRegistration reg = getOperationRegistration(task);
    TimedTask timedTask = new TimedTask(task, reg);
    try {
      Debug.background.println(this, " enqueueing ", task);
      queue.add(timedTask);
      enqueued = true;
    } catch (Exception e) {
      Debug.logError(e, "Failed to enqueue the task " + task + " in " + this);
    } finally {
      // If the task never reached the queue, its meter and registration are closed here, because
      // the worker thread will never see it.
      if (!enqueued) {
        timedTask.onEnd();
      }
    }
  }

  /**
   * Task exceptions are logged and swallowed, so one failure does not stop the worker. onEnd
   * always runs.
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
    // The loop never exits. The thread ends only when the JVM exits, because it is a daemon.
    for(;;) {
      try {
        TimedTask nextTask = getNextTask();
        if (nextTask != null) runTask(nextTask);
      } catch(Exception e) {
        Debug.logWarning(Debug.background, e, "There was an unexpected error running a background task");
      }
    }
  }

  private final TimedTask getNextTask() throws InterruptedException {
    // Returns null after 60 seconds with nothing queued, and the loop simply polls again.
    return queue.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
  }
  
  private final OperationRegistration getOperationRegistration(Task task) {
    return (this.registrationProvider == null) ? null : this.registrationProvider.apply(task);
  }

}
