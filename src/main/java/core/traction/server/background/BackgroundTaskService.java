package core.traction.server.background;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.http.RequestTimeoutException;
import com.bralatix.sdk.http.ServiceTemporarilyUnavailableException;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.util.task.RequestTaskService;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import tsi.admin.ServerAdmin;

/**
 * A base class for background services that run tasks wrapped in
 * {@link RequestTask} objects. Task objects are enqueued as the need arises,
 * typically in response to requests from client threads. Each task has a
 * timeout, and if the timeout elapses the task is abandoned. The
 * implementation for enqueuing and executing tasks relies on the serial
 * processing of tasks through a {@link PriorityBlockingQueue} and
 * a {@link CountDownLatch}.
 *
 */
public abstract class BackgroundTaskService extends BackgroundCyclicThread
{
    /**
     * Outcome reported to the waiting requester, derived from the wrapper's State; it is not the
     * wrapper State itself.
     */
    private enum TaskCompletionStatus
    {
        /*
         * A task finished normally
         */
        COMPLETE,
        /*
         * A task was stopped by the requesting thread timing out
         */
        STOPPED,
        /*
         * A task was removed from the queue after the requesting thread timed out
         */
        CANCELED
    }

    /**
     * Registered as a cleanup target so the wrapper thread is asked to stop once this service is
     * no longer reachable; it must not hold a strong reference that keeps the service alive beyond
     * the outer-instance link.
     */
    private final class Stopper implements AutoCloseable
    {
        @Override
        public final void close()
        {
            BackgroundTaskService.this.requestStop();
        }
    }

    /**
     * A wrapper for tasks in the queue. The wrapper is an essential part of
     * timeout control, since it allows the background service task to know
     * whether the requesting thread has already timed out at the time it is
     * executed.
     */
    private final class EnqueuedTask implements RequestTask
    {
        /*
         * Valid state changes are:
         * WAITING -> RUNNING: the task had not been canceled before execute() was called
         * WAITING -> CANCELED: the task timed out before execute() was called
         * RUNNING -> COMPLETE: the task executed without interruption from requestor
         * RUNNING -> STOPPED: the task was interrupted by the requestor
         * STOPPED or CANCELED -> COMPLETE: the task finished after being interrupted
         *
         * Transitions out of COMPLETE are not allowed
         */
        private enum State
        {
            WAITING,
            RUNNING,
            COMPLETE,
            STOPPED,
            CANCELED
        }

        /**
         * A task taken from the queue after its requester gave up keeps CANCELED or STOPPED, so
         * execute() skips it; reaching execute() in RUNNING or COMPLETE means it was executed
         * twice.
         */
        private final static State getStateForExecute(State current)
        {
            switch (current)
            {
                case WAITING:
                    return State.RUNNING;
                case CANCELED:
                case STOPPED:
                    return current;
                default:
                    throw new IllegalStateException(current.toString());
            }
        }

        /**
         * CANCELED and STOPPED also move to COMPLETE so a late finish is recorded, but COMPLETE
         * twice is rejected.
         */
        private final static State getStateForComplete(State current)
        {
            switch (current)
            {
                case RUNNING:
                case CANCELED:
                case STOPPED:
                    return State.COMPLETE;
                default:
                    throw new IllegalStateException(current.toString());
            }
        }

        /**
         * A cancel after the task started becomes STOPPED rather than CANCELED, which tells the
         * requester that the service thread may still be busy with it. A task that completed just
         * as the latch wait timed out stays COMPLETE.
         */
        private final static State getStateForCancel(State current)
        {
            switch (current)
            {
                case WAITING:
                    return State.CANCELED;
                case RUNNING:
                    return State.STOPPED;
                case CANCELED:
                case STOPPED:
                case COMPLETE:
                    return current;
                default:
                    throw new IllegalStateException(current.toString());
            }
        }

        private final RequestTask task;
        private final CountDownLatch completion;
        private final AtomicReference<State> state;

        private EnqueuedTask(RequestTask task)
        {
            this.task = task;
            this.state = new AtomicReference<>(State.WAITING);
            this.completion = new CountDownLatch(1);
        }

        @Override
        public final String toString()
        {
            return this.getId();
        }

        @Override
        public final void execute(Context context)
        {
            // The state is switched atomically so a concurrent cancel() from the requester sees
            // either WAITING or RUNNING, never a half-made change.
            var updated = this.state.updateAndGet(EnqueuedTask::getStateForExecute);
            switch (updated)
            {
                case RUNNING:
                    try (var runningTimer = getServiceTimer().start())
                    {
                        this.task.execute(context);
                    }
                    // If the requester cancelled during execution the state is STOPPED here and
                    // becomes COMPLETE, so this check only fails on a corrupted state.
                    updated = this.state.updateAndGet(EnqueuedTask::getStateForComplete);
                    switch (updated)
                    {
                        case COMPLETE:
                            break;
                        default:
                            throw new IllegalStateException(updated.toString());
                    }
                    break;
                case CANCELED:
                    // The RequestTimeoutException is caught and logged by executeNextTask, and the
                    // latch is still released there.
                    throw new RequestTimeoutException("The task was canceled by the requester.");
                case STOPPED:
                    throw new RequestTimeoutException("The task was stopped by the requester.");
                default:
                    throw new IllegalStateException(updated.toString());
            }
        }

        @Override
        public final void onError(Exception e)
        {
            this.task.onError(e);
        }

        /*
         * The remaining RequestTask methods delegate to the original task.
         */
        @Override
        public final String getId()
        {
            return this.task.getId();
        }

        @Override
        public final int getPriority()
        {
            return this.task.getPriority();
        }

        @Override
        public final int getTimeoutSeconds()
        {
            return this.task.getTimeoutSeconds();
        }

        /*
         * Called by the requestor
         */
        public final TaskCompletionStatus waitForCompletion()
        {
            // A timeout of zero or less waits without limit, so such a task is never cancelled by
            // its requester.
            final int timeoutSeconds = this.task.getTimeoutSeconds();
            boolean finished;
            try
            {
                if (timeoutSeconds > 0)
                {
                    finished = this.completion.await(timeoutSeconds, TimeUnit.SECONDS);
                }
                else
                {
                    this.completion.await();
                    finished = true;
                }
            }
            catch (InterruptedException e)
            {
                Debug.logWarning(Debug.background, e, this + " was interrupted while waiting to run");
                Thread.currentThread().interrupt();
                this.cancel();
                throw new TractionRuntimeException("Request was interrupted while waiting for a result.");
            }

            if (finished)
            {
                return TaskCompletionStatus.COMPLETE;
            }
            else
            {
                // The latch timed out; cancel() decides atomically whether the task never ran
                // (CANCELED), is still running (STOPPED), or has just finished.
                return this.cancel();
            }
        }

        /*
         * Called by the background service thread when the task is finished.
         */
        public final void onComplete()
        {
            this.completion.countDown();
        }

        private final TaskCompletionStatus cancel()
        {
            final TaskCompletionStatus status;
            
            var updated = this.state.updateAndGet(EnqueuedTask::getStateForCancel);
            switch (updated)
            {
                case CANCELED:
                    status = TaskCompletionStatus.CANCELED;
                    break;
                case STOPPED:
                    status = TaskCompletionStatus.STOPPED;
                    break;
                default:
                    // Only reached if cancel() is called on an already COMPLETE task.
                    status = TaskCompletionStatus.COMPLETE;
                    break;
            }
            return status;
        }
    }

    /**
     * A fixed, long-living task that runs the task loop for the queue within
     * the wrapper thread.
     */
    private final class ServiceRequestTask implements RequestTask
    {
        @Override
        public final String toString()
        {
            return "SuperUserTaskService task";
        }

        @Override
        public final void execute(Context context)
        {
            ThreadsUtil.tryToSetCurrentThreadName(BackgroundTaskService.this.getTaskServiceName());
            BackgroundTaskService.this.run(context);
        }

        @Override
        public final void onError(Exception e)
        {
            Debug.logError(e, "Unexpected error in " + BackgroundTaskService.this);
        }

        @Override
        public final String getId()
        {
            return BackgroundTaskService.this.getTaskServiceName("requesttask");
        }
    }

    /**
     * Holds the cycle number of a running task loop and releases the
     * running flag when the loop ends.
     */
    private final class TaskLoopRegistration implements AutoCloseable
    {
        private final int currentCycleNumber;

        private TaskLoopRegistration(int currentCycleNumber)
        {
            this.currentCycleNumber = currentCycleNumber;
        }

        public boolean shouldContinue()
        {
            // The loop ends once doACycle has issued a newer cycle number, so an older loop whose
            // wrapper cycled again stops taking tasks.
            if (this.currentCycleNumber == cycleNumber.get())
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        @Override
        public final void close()
        {
            /*
             * The flag is known to have been set when execution enters the
             * try-with-resources
             */
            taskLoopRunning.compareAndSet(true, false);
        }
    }

    /**
     * The default number of seconds to wait for a task in the queue
     */
    protected final static int QUEUE_TIMEOUT_SECONDS_DEFAULT = 30;

    /*
     * URL parameter carrying the cycle number into the task loop
     */
    private static final String PARAM_NAME_CYCLE_NUMBER = "c";

    /*
     * Generates the name of the service and its wrapping thread. Static so that
     * it can be called in the superclass constructor call, before
     * this.taskTypeName has been assigned.
     * 
     */
    final static String getServiceName(String taskTypeName, String subName)
    {
        // Produces "<taskTypeName>-task-service-<subName>", for example
        // "mail-task-service-wrapper", or without the suffix when subName is null.
        final var ret = new StringBuilder(30);
        ret.append(taskTypeName);
        if (subName != null)
        {
            ret.append("-task-service-").append(subName);
        }
        else
        {
            ret.append("-task-service");
        }
        return ret.toString();
    }

    /**
     * EnqueuedTask defines no ordering here, so the queue relies on whatever natural ordering the
     * RequestTask type supplies.
     */
    private final PriorityBlockingQueue<EnqueuedTask> queue = new PriorityBlockingQueue<>();
    private final ServiceRequestTask serviceRequestTask = new ServiceRequestTask();
    /**
     * Guarded by this object's monitor through setRunningTask and isRunning, because the requester
     * thread reads it to decide whether to interrupt.
     */
    private EnqueuedTask runningTask = null;
    private final AtomicInteger cycleNumber = new AtomicInteger(0);
    private final AtomicBoolean taskLoopRunning = new AtomicBoolean(false);

    private final String taskTypeName;

    /**
     * Constructs a new background task object and its wrapper thread.
     * 
     * @param taskTypeName
     *            the name of the task type for the service and its wrapping
     *            thread
     */
    protected BackgroundTaskService(String taskTypeName)
    {
        // The superclass call must come first, so the name is built with the static helper before
        // taskTypeName is assigned.
        super(getServiceName(taskTypeName, "wrapper"));
        this.taskTypeName = taskTypeName;

        /*
         * This causes the wrapper thread to stop executing if the task service
         * becomes unreachable.
         */
        JavaUtil.CleanupTargetWrapper.create(this, new Stopper());
    }

    public final boolean isReady()
    {
        if (this.wasStarted() && this.isRunning())
        {
            return true;
        }
        return false;
    }

    /**
     * Runs a task in the background service. Queues the task and waits for its
     * completion synchronously, but the work is performed asynchronously.
     * 
     * @param task
     *            the task to be run
     *
     * @throws RequestTimeoutException
     *             if the task is enqueued but not completed before its timeout
     *             expires
     * @throws IllegalStateException
     *             if the background task service is not yet running
     */
    public final void runTask(RequestTask task)
    {
        // The journal check comes before the running check, so callers get a retryable unavailable
        // error while no journal is loaded.
        if (this.requiresCurrentJournal() && !ServerAdmin.hasCurrentJournal())
        {
            throw new ServiceTemporarilyUnavailableException();
        }

        if (!this.isRunning())
        {
            if (this.wasStarted())
            {
                throw new TractionRuntimeException(
                        "The required task service has unexpectedly stopped. The server should be restarted.");
            }
            else
            {
                throw new IllegalStateException(
                        "The required task service is not yet running.");
            }
        }
        else
        {
            // The client timer measures the wait including queue time, while the service timer
            // measures only execution.
            try (var runningTimer = this.getClientTimer().start())
            {
                this.runTaskImpl(task);
            }
        }
    }

    /*
     * The task timeout is used to control the wait duration here, but it does not
     * terminate the underlying task in all cases, so it should be set liberally.
     * If abandoned, the wrapped task stays in the queue, and is skipped when it
     * is taken from the queue.
     */
    private final void runTaskImpl(RequestTask task)
    {
        final EnqueuedTask wrapped;
        try
        {
            wrapped = new EnqueuedTask(task);
            // If offering fails, the error goes to the task's own onError handler and the caller
            // returns without an exception.
            this.queue.offer(wrapped);
        }
        catch (RuntimeException e)
        {
            task.onError(new TractionRuntimeException("Failed to enqueue the required task", e));
            return;
        }

        final var status = wrapped.waitForCompletion();
        switch (status)
        {
            case CANCELED:
                /*
                 * The scenario in which this occurs is: The task at the front of the
                 * queue has been executing for a long time, and by the time it
                 * finishes, other requests have expired out of their turn on the
                 * queue.
                 */
                throw new RequestTimeoutException();
            case STOPPED:
                /*
                 * The scenario in which this occurs is: The task was still running
                 * when the requester timed out. Interrupting the service thread keeps
                 * a hung task from leaving all future tasks in the queue to time out.
                 */
                this.interrupt(wrapped);
                // The thread is interrupted only if this same wrapper is still the running task,
                // so a later task is not hit by mistake.
                throw new RequestTimeoutException();
            default:
                break;
        }
    }

    /**
     * Returns {@code true} if background processing should be initiated.
     */
    @Override
    protected final boolean shouldRunACycle()
    {
        return true;
    }

    @Override
    protected final void doACycle(Date cycleRunTime) throws InterruptedBackgroundCyclicTaskException
    {
        // Each cycle gets a new number; it is passed through the request URL and read back by
        // enterTaskLoop, which makes any previous loop stop at its next check.
        final int currentCycleNumber = this.cycleNumber.incrementAndGet();

        RequestTaskService.runInCurrentThreadAsUser(this.serviceRequestTask, this.getRunAsUser(),
                TractionUrlGenerator.getReadWriteFormAction(),
                ImmutableMap.of(PARAM_NAME_CYCLE_NUMBER, Integer.toString(currentCycleNumber)));
    }

    final String getTaskServiceName()
    {
        return this.getTaskServiceName(null);
    }

    final String getTaskServiceName(String subName)
    {
        return getServiceName(this.taskTypeName, subName);
    }

    protected User_ getRunAsUser()
    {
        return Engine.atoms.getSuperUser();
    }

    /*
     * Timers for task execution and for clients waiting on tasks
     */
    protected abstract Timer getServiceTimer();

    protected abstract Timer getClientTimer();

    protected int getQueueTimeoutSeconds()
    {
        return QUEUE_TIMEOUT_SECONDS_DEFAULT;
    }

    /**
     * Executes the runloop for this task service. The runloop continues until
     * it is interrupted or canceled (as determined by the cycle number), or there
     * is an uncaught exception. This method should be called only from within the
     * executing chain of {@link BackgroundTaskService#doACycle(Date)}.
     *
     */
    private final void run(Context context)
    {
        // The context carries the cycle number in its original URL, which enterTaskLoop reads.
        Objects.requireNonNull(context, "Context");

        try (var loop = this.enterTaskLoop(context))
        {
            while (loop.shouldContinue())
            {
                final EnqueuedTask nextTask;
                try
                {
                    nextTask = this.getNextTask();
                }
                catch (InterruptedException e)
                {
                    // Returning here closes the registration, which clears the running flag so the
                    // next cycle can start a new loop.
                    Debug.logInfo(this + " interrupted; view terminating (wrapper will cycle again if necessary)");
                    return;
                }

                if (null != nextTask)
                {
                    this.executeNextTask(context, nextTask);
                }
            }
        }
    }

    /**
     * This shutdown and cycle test is not called from run(); the loop only uses
     * TaskLoopRegistration.shouldContinue.
     */
    private final boolean shouldContinueTaskLoop(int currentCycleNumber)
    {
        if (Engine.shutdown.inShutdown())
        {
            Debug.logInfo(this.getThreadName() + " view terminating (server shutting down).");
            return false;
        }
        if (currentCycleNumber != this.cycleNumber.get())
        {
            Debug.logInfo(this.getThreadName()
                    + " hung up; view terminating (wrapper will cycle again if necessary)");
            return false;
        }
        return true;
    }

    private final TaskLoopRegistration enterTaskLoop(Context context)
    {
        // Only one task loop may run at a time; a second entry throws instead of consuming the
        // same queue.
        if (this.taskLoopRunning.compareAndSet(false, true))
        {
            return new TaskLoopRegistration(
                    context.getOriginalUrl().getIntProperty(PARAM_NAME_CYCLE_NUMBER, 1));
        }
        else
        {
            throw new IllegalStateException("This service is already executing.");
        }
    }

    /*
     * Fetches the next task from the queue. Waits for a configurable number of
     * seconds and if no task becomes available, returns null.
     */
    private final EnqueuedTask getNextTask() throws InterruptedException
    {
        // A timed poll lets the loop wake at least every queue timeout to check whether its cycle
        // number is still current.
        return this.queue.poll(this.getQueueTimeoutSeconds(), TimeUnit.SECONDS);
    }

    /*
     * Execution errors are contained to prevent the runloop continuation logic
     * from failing.
     */
    private final void executeNextTask(Context context, EnqueuedTask task)
    {
        this.setRunningTask(task);
        try
        {
            Debug.background.println(this, " running ", task);
            task.execute(context);

            // Thread.interrupted() also clears the interrupt flag, so an interrupt aimed at a
            // finished task does not break the next poll.
            if (Thread.interrupted())
            {
                throw new InterruptedException(
                        "The task completed, but the worker thread has been interrupted.");
            }

        }
        catch (RequestTimeoutException e)
        {
            Debug.logInfo(e, "SuperUserTaskService task " + task + " aborted");
        }
        catch (InterruptedException e)
        {
            Debug.logInfo(e, "SuperUserTaskService task " + task + " interrupted");
        }
        catch (RuntimeException e)
        {
            Debug.logError(e, "SuperUserTaskService task " + task + " encountered an unexpected error");
            task.onError(e);
        }
        finally
        {
            // The running task is cleared before the latch is released, so a requester that times
            // out afterwards cannot interrupt the next task.
            this.setRunningTask(null);
            task.onComplete();
        }
    }

    private final synchronized void setRunningTask(EnqueuedTask task)
    {
        this.runningTask = task;
    }

    private final synchronized boolean isRunning(EnqueuedTask task)
    {
        if (this.runningTask == task)
            return true;
        else
            return false;
    }

    private final synchronized void interrupt(EnqueuedTask task)
    {
        if (this.isRunning(task))
        {
            /*
             * Interrupt the service thread, which is still executing the task
             */
            this.interrupt();
        }
    }
}
