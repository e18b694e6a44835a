package core.traction.sdk.event;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.util.task.TaskProcessor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tsi.config.ListenerConfig;

/**
 * A holder of listener tasks that should be scheduled or run for an event.
 */
public final class EventListenerTasks
{
	/**
	 * The number of minutes we will wait for listener tasks to be scheduled or to be run.
	 */
	public static final int LISTENER_TASK_TIMEOUT_MINUTES = 15;

    // ================
    //  Static factory
    // ================
    /**
     * Constructs the listener tasks for the given event.
     */
	public static final EventListenerTasks create(Collection<ListenerConfig> listeners, Multimap<String,String> requestHeaders, EventContext eventContext, String baseUrl, NotifyConfirmationCheck notifyConfirmationChecker, boolean recursiveEventListenerTask)
	{
		// One event-data object is shared by every manager built for this event, so all listeners
		// see the same context, base URL, headers and confirmation check.
		EventData eventData = new SimpleEventData(eventContext, baseUrl, notifyConfirmationChecker, requestHeaders);
		List<ListenerTaskManager> allTaskManagers = EventListenerUtil.getListenerTaskManagers(listeners, eventData);
		// A task that is itself fired from a listener task never runs anything immediately; every
		// manager goes to the deferred list, so the caller does not block waiting on the priority
		// runner.
		if (recursiveEventListenerTask)
		{
		    return new EventListenerTasks(ImmutableList.<ListenerTaskManager>of(), ImmutableList.copyOf(allTaskManagers));
		}
		
        ImmutableList.Builder<ListenerTaskManager> immediateTaskManagers = ImmutableList.builder();
        ImmutableList.Builder<ListenerTaskManager> deferredTaskManagers  = ImmutableList.builder();
        for (ListenerTaskManager manager : allTaskManagers)
        {
            // Managers that skip the queue run before scheduleOrRunTasks returns; the rest are
            // only enqueued and are waited on by waitForAllListenerTasksToComplete.
            if (manager.shouldSkipQueue())
            {
                immediateTaskManagers.add(manager);
            }
            else
            {
                deferredTaskManagers.add(manager);
            }
        }
		// Both lists are immutable, so the instance can be shared between the calling thread and
		// the task threads without copying.
		return new EventListenerTasks(immediateTaskManagers.build(), deferredTaskManagers.build());
	}

	/**
	 * Use {@link #create(Collection, Multimap, EventContext, String, NotifyConfirmationCheck, boolean)}.
	 */
	private EventListenerTasks(ImmutableList<ListenerTaskManager> immediateTaskManagers, ImmutableList<ListenerTaskManager> deferredTaskManagers)
	{
	    this.immediateTaskManagers = immediateTaskManagers;
	    this.deferredTaskManagers = deferredTaskManagers;
	}

	// =====================================
	//  Object Methods
	// =====================================
	
	/**
	 * Returns a useful debugging string. This is not intended to be parsable.
	 */
	@Override
    public final String toString()
	{
	    // Also used to name the operation registrations, so every registration carries the full
	    // list of managers.
	    return "EventListenerTasks:{immediate[:" + StringUtil.join(immediateTaskManagers, ',') + "]; deferred:[" + StringUtil.join(deferredTaskManagers, ',') + "]}";
	}

    
    /** Lists of listener task managers. */
	private final ImmutableList<ListenerTaskManager> immediateTaskManagers, deferredTaskManagers;
	
    /** CountDownLatch processes can wait on. It will fire when scheduling is done. */
    private CountDownLatch schedulingWaiting; 

    // ===========================
    //  Public methods
    // ===========================
    /**
     * Runs the "immediate" tasks: the tasks that we want to run now and not schedule for later.
     * <p>
     * These are not run on the current thread; they are handed to the priority task runner, and
     * this method waits for them to finish.
     *
     * Then it schedules the rest of the tasks for the future.
     */
    public final void scheduleOrRunTasks()
    {
        // The registration lets the shutdown tracker see this operation while it is in progress;
        // try-with-resources closes it even when running or scheduling throws.
        try (OperationRegistration reg = getOperationRegistrationForScheduleOrRunTasks())
        {
            scheduleOrRunTasksMetered();
        }
    }

    /**
     * Meters the real implementation of {@link #scheduleOrRunTasks()}.
     */
    private final void scheduleOrRunTasksMetered()
    {
        long start = Meter.sdkEventListenerTasksRunOrSchedule.start();
        try
        {
            // Immediate tasks must finish first; deferred scheduling starts only after
            // runImmediateTasks returns or gives up after its timeout.
            runImmediateTasks();
            scheduleFutureTasks();
        }
        finally
        {
            Meter.sdkEventListenerTasksRunOrSchedule.end(start);
        }
    }
    
    /**
     * Runs the {@link #immediateTaskManagers}. The method blocks until they are done.
     */
    private final void runImmediateTasks()
    {
        if (immediateTaskManagers.isEmpty())
        {
            return;
        }
        
        ImmediateTaskRunner runner = new ImmediateTaskRunner();
        // Starts as true so that any exception from enqueue, including an unchecked one, releases
        // the latch and waitForCompletion cannot block for the full timeout.
        boolean threw = true;
        try
        {
            TaskProcessor.blockingPriorityTaskRunner().enqueue(runner, Engine.atoms.getSuperUser());
            threw = false;
        }
        finally
        {
            if (threw)
            {
                runner.cancel();
            }
        }
        // Returns after the runner finishes, after it is cancelled, or after
        // LISTENER_TASK_TIMEOUT_MINUTES; a timeout is only logged.
        runner.waitForCompletion();
    }

    /**
     * Asks for the {@link #deferredTaskManagers} to be scheduled.<br>
     * This method just launches the scheduling tasks on a separate thread; it doesn't wait for
     * tasks to be created, or to finish running.
     */
    private final void scheduleFutureTasks()
    {
        if (deferredTaskManagers.isEmpty())
        {
            return;
        }
        // This registration outlives the method: on success it passes to the scheduler, which
        // closes it when execute or onError ends. It is closed here only if enqueue fails.
        OperationRegistration reg = getOperationRegistrationForScheduleFutureTasks();
        boolean threw = true;
        try
        {
            // The latch must exist before the scheduler is enqueued, because resumeSchedulingTasks
            // throws IllegalStateException while it is null.
            initializeLatchForScheduling();
            FutureTaskScheduler scheduler = new FutureTaskScheduler(reg);
            // Reset for the inner try; a failure in the constructor above still leaves it true, so
            // the outer finally closes reg.
            threw = true;
            try
            {
                TaskProcessor.blockingTaskScheduler().enqueue(scheduler, Engine.atoms.getSuperUser());
                threw = false;
            }
            finally
            {
                if (threw)
                {
                    // Closing the scheduler releases latch waiters and closes reg; reg.close() in
                    // the outer finally then runs a second time on the same registration.
                    scheduler.close();
                }
            }
        }
        finally
        {
            if (threw)
            {
                reg.close();
            }
        }        
    }

    /**
     * Gets an OperationRegistration for {@link #scheduleOrRunTasks()}'s usage of the thread pool.
     */
    private final OperationRegistration getOperationRegistrationForScheduleOrRunTasks()
    {
        return Engine.shutdown.getOperationsTracker().eventListenerTaskScheduler().getOperationRegistration("scheduleOrRun-" + this);
    }

    /**
     * Gets an OperationRegistration for {@link #scheduleFutureTasks()}'s usage of the thread pool.
     */
    private final OperationRegistration getOperationRegistrationForScheduleFutureTasks()
    {
        return Engine.shutdown.getOperationsTracker().eventListenerTaskScheduler().getOperationRegistration("scheduleFutureTasks-" + this);
    }

    /**
     * Resets {@link #schedulingWaiting} so that it can be used for a new scheduling run.
     */
    private final synchronized void initializeLatchForScheduling()
    {
        // Synchronized with resumeSchedulingTasks, so the scheduler thread sees the new latch.
        schedulingWaiting = new CountDownLatch(1);
    }
        
    /**
     * Waits for all listener tasks previously scheduled by {@link #scheduleOrRunTasks()} to be
     * scheduled, and then for the deferred tasks to finish running. <br>
     * The waits are limited to {@link #LISTENER_TASK_TIMEOUT_MINUTES} each.
     *
     * @throws ListenerTaskManagerException if a listener timed out.
     *
     * @throws ListenerTasksWaitInterruptedException if the process is interrupted.
     */
    public final void waitForAllListenerTasksToComplete() throws ListenerTaskManagerException
    {
        waitForListenerTasksToBeScheduled();
        waitForListenerTasksToFinishRunning();
    }

    /**
     * Waits for all listener tasks previously scheduled by {@link #scheduleOrRunTasks()} to be
     * scheduled. Scheduling does not have to complete the tasks, only schedule them for
     * completion. <br>
     * The wait is limited to {@link #LISTENER_TASK_TIMEOUT_MINUTES}.
     *
     * @throws ListenerTaskManagerException if a listener timed out.
     *
     * @throws ListenerTasksWaitInterruptedException if the process is interrupted.
     */
    private final void waitForListenerTasksToBeScheduled() throws ListenerTaskManagerException
    {
        // Null means no deferred scheduling was started or it has already finished, so there is
        // nothing to wait for.
        CountDownLatch checkWaiting = schedulingWaiting;
        if (checkWaiting == null)
        {
            return;
        }
        
        Debug.event.println("Waiting for listener task scheduler to finish scheduling...");
        try
        {
            // When the wait times out this returns false and nothing is thrown; the caller goes
            // straight on to wait for the managers to finish.
            if (checkWaiting.await(LISTENER_TASK_TIMEOUT_MINUTES, TimeUnit.MINUTES))
            {
                Debug.event.println("Listener task scheduler finished.");
            }
        }
        catch (InterruptedException ex)
        {
            throw new ListenerTasksWaitInterruptedException("Interrupted while waiting for event listener tasks to be scheduled.", ex);
        }
    }

    /**
     * Waits for all listener tasks previously scheduled by {@link #scheduleOrRunTasks()} to be
     * completed. <br>
     * The waits are limited to {@link #LISTENER_TASK_TIMEOUT_MINUTES} each.
     *
     * @throws ListenerTaskManagerException a manager timed out.
     */
    private final void waitForListenerTasksToFinishRunning() throws ListenerTaskManagerException
    {
        ListenerTaskManagerException error = null;
        Debug.event.println("Waiting for listener tasks to finish...");
        // Each manager gets its own wait of up to 15 minutes, so with N deferred managers the
        // total wait can reach 15*N minutes.
        for (ListenerTaskManager manager : deferredTaskManagers)
        {
            try
            {
                manager.waitForAllToFinish(LISTENER_TASK_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            }
            catch (ListenerTaskManagerException ex)
            {
                // The first failure becomes the thrown exception and later ones are attached as
                // suppressed, so none are lost.
                if (error == null)
                {
                    error = ex;
                }
                else
                {
                    error.addSuppressed(ex);
                }
            }
        }
        
        if (error != null)
        {
            // we only throw it at the end because we wanted to give EVERY manager a chance to
            // finish up.
            throw error;
        }
        Debug.event.println("Listener tasks finished.");
    }
    
    // ================
    //  Inner helpers
    // ================
    /**
     * Enqueues the tasks of all the {@link #deferredTaskManagers}, running on the calling thread.
     */
    private final synchronized void resumeSchedulingTasks(Context context)
    {
        // This can only happen if the scheduler runs without initializeLatchForScheduling having
        // been called first.
        if (schedulingWaiting == null)
        {
            throw new IllegalStateException();
        }
        for (ListenerTaskManager manager : deferredTaskManagers)
        {
            manager.enqueue(context);
        }
    }
    
    /** Runs the tasks of all the {@link #immediateTaskManagers} now, on the calling thread. */
    private final synchronized void resumeRunningTasks(Context context)
    {
        // One manager's failure is logged and does not stop the managers after it; each run is
        // metered on its own.
        for (ListenerTaskManager manager : immediateTaskManagers)
        {
            long start = Meter.sdkEventListenerTaskRun.start();
            try
            {
                manager.runNow(context);
            }
            catch (ListenerTaskManagerException e)
            {
                // Only ListenerTaskManagerException is caught here; any other exception ends the
                // loop and goes to the task runner's error handling.
                Debug.logError(e, "Trying to run " + manager + " was interrupted waiting for tasks to complete");
            }
            finally
            {
                Meter.sdkEventListenerTaskRun.end(start);
            }
        }
    }
    
    /**
     * Task scheduler that uses the ListenerTaskManagers to schedule the deferred tasks (run as the
     * superuser, not the actual user).
     */
    private final class FutureTaskScheduler implements RequestTask, AutoCloseable
    {
        // =========
        // Fields
        // =========
        /** Keeps track of the scheduling operation while our scheduler thread is running */
        private final OperationRegistration reg;
        
        // ==============
        //  Constructor
        // ==============
        private FutureTaskScheduler(OperationRegistration reg)
        {
            this.reg = reg;
        }
        
        // ======================================
        // Methods (overridden from RequestTask)
        // ======================================
        @Override
        public final void execute(Context context)
        {
            try
            {                
                // close() runs whether scheduling succeeds or fails, so latch waiters are always
                // released and the registration is ended.
                resumeSchedulingTasks(context);
            }
            finally
            {
                close();
            }
        }

        @Override
        public final void onError(Exception ex)
        {
            try
            {
                // Logging may itself throw; the original error is then printed to standard error
                // so it is not lost.
                Debug.logError(ex, "Unexpected error in event listener task scheduler.");
            }
            catch (Exception ex2)
            {
                /* what can we do?  */
                ex.printStackTrace();
            }
            finally
            {
                close();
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
            // Releases the waiters before ending the registration.
            notifyLatchWaiters();
            reg.close();
        }
    }
    
    /**
     * Task runner that will run the {@link #immediateTaskManagers}. This is different than a "regular"
     * task because it is always on the priority queue; also it is blocking.
     */
    private final class ImmediateTaskRunner implements RequestTask
    {
        // =========
        // Fields
        // =========
        /** Countdown latch used to block while the tasks finish running. */
        private final CountDownLatch latch = new CountDownLatch(1);
        
        // ======================================
        // Methods (overridden from RequestTask)
        // ======================================
        @Override
        public final void execute(Context context)
        {
            try
            {
                resumeRunningTasks(context);
            }
            finally
            {
                // Counting down in finally means waitForCompletion never waits for the full
                // timeout just because a manager threw.
                latch.countDown();
            }
        }
    
        @Override
        public final void onError(Exception ex)
        {
            try
            {
                Debug.logError(ex, "Unexpected error in event listener task scheduler");
            }
            catch (Exception ex2)
            {
                /* what can we do?  */
                ex.printStackTrace();
            }
            finally
            {
                // Also counted down on error, so the thread in waitForCompletion is released.
                latch.countDown();        
            }
        }
    
        @Override
        public final String getId()
        {
            return "eventlistenertasks-immediate";
        }

        // ===========================
        //  Public methods
        // ===========================
        /**
         * Waits for the task to complete.
         * <p>
         * This method tolerates errors: a timeout or an interruption is only logged, and an
         * interruption restores the thread's interrupt flag.
         */
        public final void waitForCompletion()
        {
            try
            {
                // Both a timeout and an interruption land in the catch below and are logged; an
                // interruption also restores the thread's interrupt flag.
                if (!latch.await(LISTENER_TASK_TIMEOUT_MINUTES, TimeUnit.MINUTES))
                {
                    throw new RuntimeException("Timed out waiting for " + LISTENER_TASK_TIMEOUT_MINUTES + " minutes.");
                }
            }
            catch (Exception ex)
            {
                if (ex instanceof InterruptedException)
                {
                    Thread.currentThread().interrupt();
                }
                Debug.logWarning(Debug.background, ex, "Interrupted while waiting for immediate tasks to finish");
            }
        }

        public final void cancel()
        {
            // Used when enqueue fails, so waitForCompletion returns at once instead of waiting 15
            // minutes.
            latch.countDown();
        }
    }
    
    /**
     * Releases everyone waiting for the scheduling to finish.
     */
    private final void notifyLatchWaiters()
    {
        // Assumes a latch is set; it reads the field directly, not a saved copy.
        schedulingWaiting.countDown();
        // Later waiters see null and return at once.
        schedulingWaiting = null; // allow GC
    }
}
