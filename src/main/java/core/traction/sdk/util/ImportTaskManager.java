/*
 * Runs a full import for a named importer as two queued super-user tasks. requestImportTask tracks
 * one ImportRequestTask per importer name in a shared map, queues an ImportSetupTask that calls
 * the importer's setup, blocks until that task's latch is counted down, and only then queues the
 * import task. The import task checks its caller, runs the importer with itself set as the scope's
 * current task, and moves through REQUESTED, READY and RUNNING. The importer must call
 * registerRunningTask before incrementProcessedCount has any effect. When the task ends it stamps
 * its end time, releases waiters and leaves the map, after which getProgress reports it as not
 * running.
 */
package core.traction.sdk.util;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.util.task.RequestTaskService;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import tsi.config.ConfigurationManager;

/**
 * All shared state is the per-name map of tracked tasks, and every public method here is static.
 */
public final class ImportTaskManager {

    
    /**
     * Entire class is thread-safe.
     *
     */
    public static final class Progress {
        private final String status;
        private final ImmutableMap<String, Integer> counts;
        private final long durationMs;
        
        /**
         * Built only by getProgress here and in the manager; status is either the enum name with
         * underscores replaced by spaces or "Not running".
         */
        private Progress(String status, Map<String, Integer> counts, final long durationMs) {
            this.status = status;
            this.counts = ImmutableMap.copyOf(counts);
            this.durationMs = durationMs;
        }
        
        
        @Override
        public final String toString() {
            final StringBuilder ret = new StringBuilder();
            ret.append(status);
            ret.append(": ");
            ret.append(counts);
            // A non-positive duration drops the suffix, so the "Not running" snapshot prints as
            // "Not running: {}".
            if (durationMs > 0) {
                ret.append(" - ");
                ret.append(getFormattedDuration());
            }
            return ret.toString();
        }
        
        public final String getStatus() {
            return status;
        }
        
        /** Snapshot of the counts at the time this progress was
         * created, so backing data will advance even if this
         * map does not.
         */
        public final Map<String, Integer> getCounts() {
            return counts;
        }
        
        public final long getDuration() {
            return durationMs;
        }
        
        public final String getFormattedDuration() {
            return DurationFormats.getFormattedDuration(durationMs);
        }
    }
    
    
    /**
     * Lifecycle of an import request: REQUESTED on creation, READY after the caller check, RUNNING
     * once the importer registers, then ERROR, FINISHED_SUCCESS or FINISHED_FAILURE.
     */
    private static enum Status {
        REQUESTED, READY, RUNNING, ERROR, FINISHED_SUCCESS, FINISHED_FAILURE;
    }
    
    
    /**
     * Shared by the setup and import tasks: holds the importer name and a one-shot latch that
     * waiters block on until notifyWaiters counts it down.
     */
    private static abstract class AbstractImporterTask {
        protected final String name;
        private final CountDownLatch finished = new CountDownLatch(1);
        
        protected AbstractImporterTask(final String name) {
            this.name = name;
        }
        
        /** Waits until the task completes. If the task does not complete,
         * this will wait forever.
         * @throws InterruptedException 
         */
        public final void waitUntilFinished()
                throws InterruptedException {
            
            final long start = System.currentTimeMillis();
            
            // Each 15-second timeout logs a warning and waits again; only the count-down, or an
            // interrupt that await throws as InterruptedException, ends the loop.
            while (!finished.await(15, TimeUnit.SECONDS)) {
                Debug.logWarning("Waiting a long time for importer task for "
                        + name + " to complete ("
                        + DurationFormats.getFormattedDuration(System.currentTimeMillis() - start)
                        + "). Use the thread manager to interrupt this thread"
                        + " to make it stop waiting.");
            }
            
            Debug.sqlimport.println("Waited a total of "
                    + DurationFormats.getFormattedDuration(System.currentTimeMillis() - start)
                    + " for the " + name + " " + getClass().getSimpleName()
                    + " to complete");
        }
        
        /** Fetches the importer with the task's {@link #name}.
         * @return
         * @throws IllegalArgumentException  
         */
        protected final Importer getImporter()
                throws IllegalArgumentException {
            
            // Looked up by name from the configuration on each call, so the task runs whatever
            // importer is configured under that name when it executes.
            final Importer importer = ConfigurationManager
                    .getImporters()
                    .getImporter(name);
            if (importer == null) {
                throw new IllegalArgumentException(name);
            }
            return importer;
        }
        
        protected final void notifyWaiters() {
            // The latch starts at one, so later calls are no-ops and counting down from both
            // onError and a finally block does no harm.
            finished.countDown();
        }
    }
    
    
    /**
     * The tracked import itself; one instance per importer name sits in currentImportTasks from
     * the request until onFinished.
     */
    private static final class ImportRequestTask extends AbstractImporterTask
            implements RequestTask {
        
        
        private final AtomicReference<Status> status;
        private volatile Exception error;
        
        /**
         * Per-name processed counts, filled by incrementProcessedCount only while the status is
         * RUNNING.
         */
        private final ConcurrentMap<String, Integer> counts = new ConcurrentHashMap<>();
        
        /**
         * Zero means not yet set, which getTimeElapsed relies on to tell a task that never started
         * from one that is running.
         */
        private final AtomicLong startTime = new AtomicLong(0);
        private final AtomicLong endTime = new AtomicLong(0);
        
        
        private ImportRequestTask(final String name) {
            super(name);
            status = new AtomicReference<>(Status.REQUESTED);
        }
        
        
        /**
         * Equality and hash use only the importer name, matching the rule of one tracked task per
         * name.
         */
        @Override
        public final boolean equals(final Object other) {
            if (!(other instanceof ImportRequestTask)) {
                return false;
            }
            if (this.name.equals(((ImportRequestTask)other).name)) {
                return true;
            } else {
                return false;
            }
        }
        
        @Override
        public final int hashCode() {
            return Objects.hash(name);
        }

        @Override
        public final String toString() {
            return "ImportRequestTask:" + name + ":" + status;
        }

        @Override
        public final void execute(final Context context) {
            // Stamped before the check so elapsed time also covers a task that fails it.
            startTime.set(System.currentTimeMillis());
                        
            try {
                onReadyToRun(context);
            } catch (final Exception e) {
                onError(e);
                return;
            }
            
            try {
                tryToRun(context);
                onRunSuccess();
            } catch (final Exception e) {
                onRunError(e);
            } finally {
                onFinished();
            }
        }
        
        @Override
        public final void onError(final Exception error) {
            this.error = error;
            status.set(Status.ERROR);
            onFinished();
            if (startTime.get() != 0) {
                endTime.set(System.currentTimeMillis());
            }
        }

        @Override
        public final String getId() {
            return "importer-run-" + name;
        }
        
        
        /**
         * Ignores the call and returns false unless the status is RUNNING, i.e. after onBeforeRun.
         * The first call for a key stores 1, so three calls for "pages" give {pages=3}.
         */
        public final boolean incrementProcessedCount(final String name) {
            if (status.get() != Status.RUNNING) {
                return false;
            }
            
            final Integer value = counts.get(name);
            if (value == null) {
                counts.put(name, 1);
            } else {
                counts.put(name, value + 1);
            }
            return true;
        }
        
        
        /**
         * Reached through registerRunningTask from inside importer.run. The name must equal this
         * task's, then the summary and progress hooks are published and READY moves to RUNNING, so
         * a second call in the same run throws IllegalStateException carrying "RUNNING".
         */
        public final void onBeforeRun(final Context context,
                final Importer importer)
                throws IllegalStateException {
            
            if (!Objects.equals(importer.getName(), name)) {
                throw new IllegalArgumentException("Importer task was for "
                        + name
                        + ", not " + importer
                        + ".");
            }
            
            // The summary object builds its text when toString is called, so whoever reads
            // importSummary later sees the counts and duration as they are then.
            context.getCurrentScope().setVariable("importSummary", getSummary());
            ThreadLocalData.addStatusDetails(getProgressProvider());
            
            changeStatus(Status.READY, Status.RUNNING);
        }
        
        
        /** Returns an object whose {@link Object#toString()} method
         * indicates progress. The intention is to provide status
         * updates for admins.
         * @return
         */
        private final Object getProgressProvider() {
            // Each toString builds a fresh Progress snapshot, so the status display stays current
            // without further updates.
            return new Object() {

                @Override
                public final String toString() {
                    return getProgress().toString();
                }
            };
        }
        
        
        /** Returns an object whose {@link Object#toString()} method
         * summarizes the counts and elapsed time.
         * @return
         */
        private final Object getSummary() {
            return new Object() {

                @Override
                public final String toString() {
                    final StringBuilder ret = new StringBuilder();
                    ret.append(counts);
                    
                    final long durationMs = getTimeElapsed();
                    if (durationMs > 0) {
                        ret.append(" Duration: ");
                        ret.append(DurationFormats.getFormattedDuration(durationMs));
                    }
                    
                    return ret.toString();
                }
            };
        }
        
        
        /**
         * Underscores become spaces in the status, e.g. FINISHED_SUCCESS becomes "FINISHED
         * SUCCESS"; the Progress constructor copies the live counts.
         */
        public final Progress getProgress() {
            return new Progress(
                    status.get().name().replace('_', ' '),
                    counts,
                    getTimeElapsed());
        }
        
        
        /**
         * Sets this task as the scope's current ImportRequestTask only for the duration of
         * importer.run, which is how registerRunningTask and incrementProcessedCount find it; the
         * finally clears it even on failure. IOException is wrapped in TractionRuntimeException
         * and reaches execute's catch like any other failure.
         */
        private final void tryToRun(final Context context)
                throws AuthenticationException, IllegalStateException {
            
            final Importer importer = getImporter();
            
            context
                    .getCurrentScope()
                    .setCurrent(ImportRequestTask.class, this);
            try {
                importer.run(context);
            } catch (final IOException e) {
                throw new TractionRuntimeException(e);
            } finally {
                context
                        .getCurrentScope()
                        .setCurrent(ImportRequestTask.class, null);
            }
        }
        
        private final void onRunSuccess() {
            status.set(Status.FINISHED_SUCCESS);
        }
        
        private final void onRunError(final Exception error) {
            this.error = error;
            status.set(Status.FINISHED_FAILURE);
        }
        
        
        /**
         * Requires the request to pass checkRequireSelfInducedX and the context user to be the
         * super user, the user the task is enqueued as; then REQUESTED moves to READY.
         */
        private final void onReadyToRun(final Context context)
                throws AuthenticationException, IllegalStateException {
            
            context.getRequest().checkRequireSelfInducedX();
            
            final User user = context.getUser();
            if (!Engine.atoms.getSuperUser().equals(user)) {
                throw SecurityExceptionUtil.accessDeniedException(user);
            }
            
            changeStatus(Status.REQUESTED, Status.READY);
        }
        
        
        private final void onFinished() {
            // The end time is stamped before the pause, so the 250 ms sleep is not counted in the
            // duration.
            endTime.set(System.currentTimeMillis());

            // Pause briefly here to give anyone polling the status
            // something to work with.
            ThreadsUtil.tryToSleep(250);
            notifyWaiters();

            // Removing the entry lets a new requestImportTask for this name succeed; until then
            // putIfAbsent rejects it and getProgress still shows the final status.
            currentImportTasks.remove(name);
            ThreadLocalData.removeStatusDetails();
        }
        
        /**
         * Start 0 gives 0; start 1000 with end 0 gives now minus 1000 while running; start 1000
         * with end 4000 gives 3000.
         */
        private final long getTimeElapsed() {
            final long start = startTime.get();
            if (start == 0) {
                return 0L;
            }
            final long end = endTime.get();
            if (end == 0) {
                return System.currentTimeMillis() - start;
            }
            return end - start;
        }
        
        /**
         * Atomic compare-and-set of the status. If the current status was not expectedStatus, it
         * throws with that current status name.
         */
        private final void changeStatus(final Status expectedStatus,
                final Status newStatus)
                throws IllegalStateException {
            
            // getAndUpdate returns the value from before the lambda ran; when that differs from
            // expectedStatus the lambda left the status unchanged.
            final Status previousStatus =
                    status.getAndUpdate(currentStatus -> {
                        if (currentStatus == expectedStatus) {
                            return newStatus;
                        }
                        return currentStatus;
                    });
            
            if (previousStatus != expectedStatus) {
                throw new IllegalStateException(previousStatus.name());
            }
        }
    }
    
    
    /**
     * Calls importer.setup on its own thread and releases the thread waiting in requestImportTask
     * whatever the outcome.
     */
    private static final class ImportSetupTask extends AbstractImporterTask
            implements RequestTask {
        
        
        private ImportSetupTask(final String name) {
            super(name);
        }
        

        @Override
        public final void execute(final Context context) {
            
            // Only IOException is routed to onError; the finally counts down the latch on every
            // path, so requestImportTask stops waiting even if setup throws something else.
            try {
                final Importer importer = getImporter();
                importer.setup(context);
            } catch (final IOException e) {
                onError(e);
            } finally {
                notifyWaiters();
            }
        }
        
        @Override
        public final void onError(final Exception error) {
            // Just continue on and try to run anyway.
            Debug.logSevere(error, "Failed to finish setup task for " + name);
            notifyWaiters();
        }

        @Override
        public final String getId() {
            return "importer-setup-" + name;
        }
    }

    // Tracks the import task currently requested for each importer name.
    private static final ConcurrentMap<String, ImportRequestTask> currentImportTasks =
            new ConcurrentHashMap<>();
    

    
    /**
     * Requests that a full import take place using the specified importer.
     * Can only run one at a time per importer.
     *
     * @param context
     * @param importer Cannot be {@code null}.
     * @throws IllegalStateException If an import task for this importer
     * is already tracked.
     * @throws NullPointerException If {@code context} or {@code importer}
     * is {@code null}.
     */
    public static final void requestImportTask(final Context context,
            final Importer importer)
            throws AuthenticationException, IllegalStateException,
                        IllegalArgumentException {
        
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(importer, "Importer");
        

        // Checked before anything is tracked, so a failed check leaves the map untouched.
        context.checkSecureBackgroundRequestX(() -> "full import for " + importer);
        
        final String name = importer.getName();
        
        final ImportRequestTask newImportTask = new ImportRequestTask(name);
        // putIfAbsent makes the one-task-per-name check and the insert a single step; the loser of
        // two concurrent requests gets the existing task back and throws.
        final ImportRequestTask existingImportTask =
                currentImportTasks.putIfAbsent(name, newImportTask);
        if (existingImportTask != null) {
            throw new IllegalStateException(importer.getName()
                    + " import task already tracked"
                    + " (" + existingImportTask.status + ")");
        }
        
        Debug.logImportantInfo(context.getUser()
                + " requested a full import for " + importer);
        
        // By default, !success
        // This is to ensure the task is removed from the current task map
        // in case anything goes wrong. It should not break an existing
        // task.
        boolean success = false;
        boolean interrupted = false;
        try {

            // Only queue the actual task if the setup is finished.
            final ImportSetupTask setupTask = new ImportSetupTask(name);
            // Setup runs as the super user on a separate thread while this thread waits below for
            // its latch.
            RequestTaskService.enqueueInSeparateThreadAsUser(
                    Engine.atoms.getSuperUser(),
                    setupTask,
                    TractionUrlGenerator.getReadOnlyFormAction(),
                    ImmutableMap.of(), /* params */
                    false);
            
            // Wait forever here. If it doesn't end, we're probably in trouble
            // anyway.
            while (true) {
                try {
                    // Blocks the requesting thread until setup has counted down, however long that
                    // takes. Interrupts are logged and do not end the wait; the interrupt flag is
                    // restored once this method is done.
                    setupTask.waitUntilFinished();
                    break;
                } catch (final InterruptedException e) {
                    interrupted = true;
                    // Keep waiting; the import must not be queued before
                    // the setup has finished.
                    Debug.logWarning(e, "Finishing setup task for " + name
                            + " before accepting interruption.");
                }
            }
            
            // Enqueued as the super user, which is the user onReadyToRun demands.
            RequestTaskService.enqueueInSeparateThreadAsUser(
                    Engine.atoms.getSuperUser(),
                    newImportTask,
                    TractionUrlGenerator.getReadOnlyFormAction(),
                    ImmutableMap.of(), /* params */
                    false);
            // Reached only once both enqueues have returned; from here the entry is removed by the
            // task's onFinished instead.
            success = true;
        } finally {
            if (!success) {
                currentImportTasks.remove(name);
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    
    /**
     * Meant to be called from the importer's run, on the thread where tryToRun set the current
     * task; elsewhere the scope has no task and this throws IllegalStateException. A mismatched
     * importer name throws IllegalArgumentException, and a status other than READY throws
     * IllegalStateException.
     */
    public static final void registerRunningTask(final Context context,
            final Importer importer)
            throws NullPointerException, IllegalArgumentException,
                    IllegalStateException {
        
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(importer, "Importer");
        
        final ImportRequestTask importTask =
                context.getCurrentScope().getCurrent(ImportRequestTask.class);
        if (importTask == null) {
            throw new IllegalStateException("No import task configured.");
        }
        
        importTask.onBeforeRun(context, importer);
    }
    
    /**
     * Returns false without counting when the scope has no current import task or that task is not
     * RUNNING.
     */
    public static final boolean incrementProcessedCount(final Context context,
            final String name) {
        
        final ImportRequestTask task =
                context.getCurrentScope().getCurrent(ImportRequestTask.class);
        if (task == null) {
            return false;
        }
        return task.incrementProcessedCount(name);
    }
    
    
    
    /**
     * Needs server-admin rights. Finds the tracked task by importer name; with none the snapshot
     * is "Not running" with empty counts and zero duration.
     */
    public static final Progress getProgress(final Context context,
            final Importer importer)
            throws AuthenticationException {
        
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(importer, "Importer");
        
        context.getSecurityManager().checkServerAdminX();
        
        final ImportRequestTask importTask =
                currentImportTasks.get(importer.getName());
        if (importTask == null) {
            return new Progress("Not running", ImmutableMap.of(), 0L);
        } else {
            return importTask.getProgress();
        }
    }
    
    
    /** Waits until the task for the specified importer completes.
     * If the task does not complete, this will wait forever.
     * @param importer
     * @throws InterruptedException 
     */
    public static final void waitForTask(final Importer importer)
            throws InterruptedException {
        
        // Returns at once when no task is tracked, including after onFinished removed it;
        // otherwise blocks on the import task's latch.
        final ImportRequestTask importTask =
                currentImportTasks.get(importer.getName());
        if (importTask == null) {
            return;
        }
        importTask.waitUntilFinished();
    }
    
}
