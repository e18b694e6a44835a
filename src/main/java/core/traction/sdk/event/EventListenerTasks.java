package core.traction.sdk.event;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import core.traction.Engine;
import core.traction.util.task.TaskProcessor;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tsi.config.ListenerConfig;

/**
 * A wrapper for the event listener tasks for a particular event to be
 * dispatched to listeners.  This lets the caller grab a single reference
 * to all of them.
 *
 */
public final class EventListenerTasks
{
  /**
   * The maximum amount of time that we will wait for event listener tasks
   * to complete before timing out.
   */
  public static final int LISTENER_TASK_TIMEOUT_MINUTES = 15;

  /**
   * The tasks that shouldn't be queued because they need to happen immediately.
   */
  private final ImmutableList<ListenerTaskManager> immediateTaskManagers;

  /**
   * The tasks that can be queued.
   */
  private final ImmutableList<ListenerTaskManager> deferredTaskManagers;

  /**
   * Used to block progress on the current thread until the deferred tasks
   * are scheduled.  Non-final so we can clear this after scheduling them.
   */
  private CountDownLatch schedulingWaiting;

  /**
   * Creates a set of tasks for the specified parameters.
   *
   * @param listenerConfigs
   *        The snapshot of listener configs to use.
   * @param headers
   *        The current request's headers.
   * @param eventContext
   *        The context of this event to send to the listeners.
   * @param baseUrl
   *        The base URL to call.
   * @param notificationCheck
   *        The {@link RunListenerAsUserConfirmationCheck} for listener
   *        tasks.
   * @param isTriggeredByListenerTask
   *        true if this method is being called from a {@link RequestTask}
   *        that was spawned by an event listener (in other words, we're
   *        getting recursive), in which case all tasks will be "deferred",
   *        and none will be "immediate".
   *
   * @return The tasks.
   */
  public static final EventListenerTasks create(
    Collection<ListenerConfig> listenerConfigs,
    HttpHeaderCollection headers,
    EventContext eventContext,
    String baseUrl,
    RunListenerAsUserConfirmationCheck notificationCheck,
    boolean isTriggeredByListenerTask)
  {
    // All listeners share one event-data instance, so the same headers, base URL and confirmation
    // check reach every task manager.
    SimpleEventData eventData = new SimpleEventData(
      eventContext, baseUrl, notificationCheck, headers);
    List<ListenerTaskManager> taskManagers =
      EventListenerUtil.getListenerTaskManagers(listenerConfigs, eventData);

    // A task spawned by a listener never runs anything inline; everything goes to the queue, so a
    // listener's own request cannot block on further listeners.
    if (isTriggeredByListenerTask)
    {
      return new EventListenerTasks(ImmutableList.of(),
        ImmutableList.copyOf(taskManagers));
    }
    else
    {
      ImmutableList.Builder<ListenerTaskManager> immediateTaskManagers =
        ImmutableList.builder();
      ImmutableList.Builder<ListenerTaskManager> deferredTaskManagers =
        ImmutableList.builder();
      // Config order is kept within each list, so immediate tasks run, and deferred tasks are
      // enqueued, in the order the configs were given.
      for (ListenerTaskManager taskManager : taskManagers)
      {
        if (taskManager.shouldSkipQueue())
        {
          immediateTaskManagers.add(taskManager);
        }
        else
        {
          deferredTaskManagers.add(taskManager);
        }
      }

      return new EventListenerTasks(
        immediateTaskManagers.build(), deferredTaskManagers.build());
    }
  }

  /**
   * Creates a set of listener tasks for the specified parameters.
   *
   * @param immediateTaskManagers
   *        The immediate tasks.
   * @param deferredTaskManagers
   *        The deferred tasks to be scheduled (or all of them, if triggered
   *        by listener task).
   */
  private EventListenerTasks(ImmutableList<ListenerTaskManager> immediateTaskManagers,
    ImmutableList<ListenerTaskManager> deferredTaskManagers)
  {
    this.immediateTaskManagers = immediateTaskManagers;
    this.deferredTaskManagers = deferredTaskManagers;
  }

  @Override
  public final String toString()
  {
    return "EventListenerTasks:{immediate[:" +
      StringUtil.join(immediateTaskManagers, ',') + "]; deferred:[" +
      StringUtil.join(deferredTaskManagers, ',') + "]}";
  }

  /**
   * Runs (if immediate) or schedules the tasks to be performed by listeners,
   * blocking progress for up to several minutes--see
   * {@link #waitForAllListenerTasksToComplete}.
   */
  public final void scheduleOrRunTasks()
  {
    // The registration stays open for the whole run-or-schedule step, so the shutdown tracker sees
    // it until the immediate tasks finish and scheduling is handed off.
    try (OperationRegistration reg =
      this.getOperationRegistrationForScheduleOrRunTasks())
    {
      this.scheduleOrRunTasksMetered();
    }
  }

  /**
   * The work done by {@link #scheduleOrRunTasks}, excluding the
   * {@link OperationRegistration}.
   */
  private final void scheduleOrRunTasksMetered()
  {
    try (Resource runningTimer =
      Meter.sdkEventListenerTasksRunOrSchedule.getTimer().start())
    {
      // Immediate tasks run first and this waits for them, so deferred tasks are only enqueued
      // afterward.
      this.runImmediateTasks();
      this.scheduleFutureTasks();
    }
  }

  /**
   * Runs the immediate tasks (those whose manager should skip the queue),
   * and returns after they've finished.
   */
  private final void runImmediateTasks()
  {
    if (this.immediateTaskManagers.isEmpty())
    {
      return;
    }

    ImmediateTaskRunner runner = new ImmediateTaskRunner();
    try
    {
      // The runner goes to the blocking priority runner as the super user, not as the requesting
      // user.
      TaskProcessor.blockingPriorityTaskRunner().enqueue(
        runner, Engine.atoms.getSuperUser());
    }
    catch (Error | RuntimeException e)
    {
      // Counting the latch down here keeps a failed enqueue from leaving anything waiting on a
      // runner that will never execute.
      runner.cancel();
      throw e;
    }

    // This returns after 15 minutes at most even if the runner never finishes; a timeout is only
    // logged, and an interrupt is logged with the thread's interrupt flag restored.
    runner.waitForCompletion();
  }

  /**
   * Schedules the future tasks (those whose manager should not skip the
   * queue).
   * <p>
   * This prepares the {@link #schedulingWaiting} for
   * {@link #waitForListenerTasksToBeScheduled} by setting it before it
   * attempts to schedule them. If we have no tasks to queue, it is left
   * unset.
   */
  private final void scheduleFutureTasks()
  {
    if (this.deferredTaskManagers.isEmpty())
    {
      return;
    }

    // This second registration is owned by the scheduler once it is created: its close runs in
    // execute or onError, or here if enqueueing fails.
    OperationRegistration reg =
      this.getOperationRegistrationForScheduleFutureTasks();
    try
    {
      // The latch must exist before the scheduler is enqueued, because the scheduler's close
      // counts it down and resumeSchedulingTasks rejects a null latch.
      this.initializeLatchForScheduling();

      FutureTaskScheduler scheduler = new FutureTaskScheduler(reg);
      try
      {
        TaskProcessor.blockingTaskScheduler().enqueue(
          scheduler, Engine.atoms.getSuperUser());
      }
      catch (Error | RuntimeException e)
      {
        // Closing releases the latch and the registration when the scheduler will never run.
        scheduler.close();
        throw e;
      }
    }
    catch (Error | RuntimeException e)
    {
      // This outer close also runs after the scheduler has closed itself, so the registration may
      // be closed twice.
      reg.close();
      throw e;
    }
  }

  /**
   * @return Returns an {@link OperationRegistration} for
   * {@link #scheduleOrRunTasks}, including the description for this.
   */
  private final OperationRegistration
    getOperationRegistrationForScheduleOrRunTasks()
  {
    // The description includes toString, so the tracker names every immediate and deferred
    // manager.
    return Engine.shutdown.getOperationsTracker().
      eventListenerTaskScheduler().getOperationRegistration(
        "scheduleOrRun-" + this);
  }

  /**
   * @return Returns an {@link OperationRegistration} for
   * {@link #scheduleFutureTasks}, including the description for this.
   */
  private final OperationRegistration
    getOperationRegistrationForScheduleFutureTasks()
  {
    return Engine.shutdown.getOperationsTracker().
      eventListenerTaskScheduler().getOperationRegistration(
        "scheduleFutureTasks-" + this);
  }

  /**
   * Synchronized like resumeSchedulingTasks, so the scheduler thread sees the new latch.
   */
  private final synchronized void initializeLatchForScheduling()
  {
    this.schedulingWaiting = new CountDownLatch(1);
  }

  /**
   * Waits for all tasks to be scheduled, and for deferred ones to finish running, for up
   * to several minutes for each set of tasks.
   *
   * @throws ListenerTaskManagerException
   *         If there was an interruption in waiting for them to complete, or the tasks fail for
   *         any reason.
   */
  public final void waitForAllListenerTasksToComplete()
    throws ListenerTaskManagerException
  {
    //Waits up to 15 minutes to schedule all tasks.
    this.waitForListenerTasksToBeScheduled();
    //Waits for up to 15 minutes for the tasks to run.
    this.waitForListenerTasksToFinishRunning();
  }

  /**
   * Waits up to {@link #LISTENER_TASK_TIMEOUT_MINUTES} minutes for all the
   * tasks to be scheduled.
   * <p/>
   * This is safe to call immediately after {@link #scheduleOrRunTasks} was
   * invoked by the requesting thread, because it will be set by that
   * point.  But just to be safe, if the call takes too long we return,
   * because presumably something else has gone wrong that is not recoverable.
   *
   * @throws ListenerTaskManagerException
   *         If there was an interruption waiting for the tasks to be
   *         scheduled.
   */
  private final void waitForListenerTasksToBeScheduled()
    throws ListenerTaskManagerException
  {
    //It's possible that this was never initialized because there were no
    //deferred tasks to schedule.
    CountDownLatch checkWaiting = this.schedulingWaiting;
    // A null latch means there were no deferred tasks, or the scheduler has already closed and
    // cleared it.
    if (checkWaiting == null)
    {
      return;
    }

    Debug.event.println("Waiting for listener task scheduler to " +
      "finish scheduling...");
    try
    {
      // A timeout returns quietly, and the code goes on to wait for the tasks anyway.
      if (checkWaiting.await(LISTENER_TASK_TIMEOUT_MINUTES, TimeUnit.MINUTES))
      {
        Debug.event.println("Listener task scheduler finished.");
      }
    }
    catch (InterruptedException e)
    {
      throw new ListenerTasksWaitInterruptedException(
        "Interrupted while waiting for event listener tasks to be scheduled.", e);
    }
  }

  /**
   * Waits for up to {@link #LISTENER_TASK_TIMEOUT_MINUTES} minutes for
   * all the deferred tasks associated with this event to run.
   *
   * @throws ListenerTaskManagerException
   *         If there is an interruption while waiting, or if any part of
   *         the tasks failed.
   */
  private final void waitForListenerTasksToFinishRunning()
    throws ListenerTaskManagerException
  {
    Debug.event.println("Waiting for listener tasks to finish...");

    ListenerTaskManagerException error = null;

    //Always try to give all tasks a chance to finish, and report the later
    //errors as suppressed exceptions of the first one.
    for (ListenerTaskManager taskManager : this.deferredTaskManagers)
    {
      try
      {
        // Each manager gets its own 15-minute wait, so the total can reach 15 minutes times the
        // number of deferred managers.
        taskManager.waitForAllToFinish(LISTENER_TASK_TIMEOUT_MINUTES, TimeUnit.MINUTES);
      }
      catch (ListenerTaskManagerException e)
      {
        if (error == null)
        {
          error = e;
        }
        else
        {
          // Later failures are attached to the first, so one throw reports every manager that
          // failed.
          error.addSuppressed(e);
        }
      }
    }

    if (error != null)
    {
      throw error;
    }

    Debug.event.println("Listener tasks finished.");
  }

  /**
   * Enqueues the deferred tasks for all the event listeners.  When it is
   * done (or fails), it releases the waiters on {@link #schedulingWaiting}
   * and closes its {@link OperationRegistration}.
   * <p/>
   * Note that we explicitly do NOT wait for these tasks to run here.
   */
  private final class FutureTaskScheduler implements RequestTask, AutoCloseable
  {
    /**
     * The {@link OperationRegistration}.
     */
    private final OperationRegistration reg;

    /**
     * Creates a {@link FutureTaskScheduler}.
     *
     * @param reg
     *        The registration with the operations tracker.
     */
    private FutureTaskScheduler(OperationRegistration reg)
    {
      this.reg = reg;
    }

    @Override
    public final void execute(Context context)
    {
      try
      {
        // The scheduler only enqueues; it does not wait for the listener tasks to run.
        EventListenerTasks.this.resumeSchedulingTasks(context);
      }
      finally
      {
        // This releases waiters and the registration whether or not enqueueing succeeded.
        this.close();
      }
    }

    @Override
    public final void onError(Exception e)
    {
      try
      {
        Debug.logError(e, "Unexpected error in event listener task scheduler.");
      }
      catch (Exception x)
      {
        // Falls back to the stack trace so the original error is not lost if logging itself fails.
        e.printStackTrace();
      }
      finally
      {
        this.close();
      }
    }

    @Override
    public final String getId()
    {
      return "eventlistenertasks-future";
    }

    @Override
    public final void close()
    {
      EventListenerTasks.this.notifyLatchWaiters();
      this.reg.close();
    }
  }

  /**
   * A {@link RequestTask} that runs the "immediate" {@link ListenerTaskManager}s (see
   * {@link ListenerTaskManager#shouldSkipQueue}).
   */
  private final class ImmediateTaskRunner implements RequestTask
  {
    /**
     * Used to wait for task completion.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    @Override
    public final void execute(Context context)
    {
      try
      {
        EventListenerTasks.this.resumeRunningTasks(context);
      }
      finally
      {
        // The latch always counts down, even on failure, so waitForCompletion is released.
        this.latch.countDown();
      }
    }

    @Override
    public final void onError(Exception e)
    {
      try
      {
        Debug.logError(e, "Unexpected error in event listener task scheduler");
      }
      catch (Exception x)
      {
        e.printStackTrace();
      }
      finally
      {
        this.latch.countDown();
      }
    }

    @Override
    public final String getId()
    {
      return "eventlistenertasks-immediate";
    }

    /**
     * Waits (interruptibly) for up to {@link #LISTENER_TASK_TIMEOUT_MINUTES}
     * for the immediate tasks to finish.
     */
    public final void waitForCompletion()
    {
      try
      {
        // A timeout is thrown here and caught just below, so callers never see it.
        if (!this.latch.await(LISTENER_TASK_TIMEOUT_MINUTES, TimeUnit.MINUTES))
        {
          throw new RuntimeException(
            "Timed out waiting for " + LISTENER_TASK_TIMEOUT_MINUTES + " minutes.");
        }
      }
      catch (Exception e)
      {
        if (e instanceof InterruptedException)
        {
          Thread.currentThread().interrupt();
        }
        Debug.logWarning(Debug.background, e,
          "Interrupted while waiting for immediate tasks to finish");
      }
    }

    /**
     * Cancels the execution of the task associated with this.
     */
    public final void cancel()
    {
      this.latch.countDown();
    }
  }

  /**
   * This is called to notify the waiters that the deferred tasks
   * have been enqueued.
   */
  private final void notifyLatchWaiters()
  {
    // Clearing after the countdown lets later waitForListenerTasksToBeScheduled calls return at
    // once.
    this.schedulingWaiting.countDown();
    this.schedulingWaiting = null;
  }

  /**
   * Actually fires off the deferred tasks for the listeners to run.
   * <p/>
   * Note that we give each one the same {@link Context}, reasoning that
   * since they're all being forked off from the same current request,
   * they are responding to the same event.
   *
   * @param context
   *        The fresh context to use so that the URLs in the deferred tasks
   *        aren't snapshot.  These are only run after the current thread
   *        has finished, so it may not be a good idea to keep that context
   *        around.
   */
  private final synchronized void resumeSchedulingTasks(Context context)
  {
    // Only reached after initializeLatchForScheduling; a null latch here means the scheduler ran
    // after it had already been closed.
    if (this.schedulingWaiting == null)
    {
      throw new IllegalStateException();
    }

    for (ListenerTaskManager taskManager : this.deferredTaskManagers)
    {
      // Every deferred manager is enqueued with the same context.
      taskManager.enqueue(context);
    }
  }

  /**
   * Runs the immediate tasks.
   *
   * @param context
   *        The context to run the immediate tasks with.
   */
  private final synchronized void resumeRunningTasks(Context context)
  {
    for (ListenerTaskManager taskManager : this.immediateTaskManagers)
    {
      try (Resource runningImmediateTaskTimer =
        Meter.sdkEventListenerTaskRun.getTimer().start())
      {
        // A failing manager is logged and the loop goes on, so one failure does not stop the later
        // immediate tasks.
        taskManager.runNow(context);
      }
      catch (ListenerTaskManagerException e)
      {
        Debug.logError(e, "Trying to run " + taskManager +
          " was interrupted waiting for tasks to complete");
      }
    }
  }
}
