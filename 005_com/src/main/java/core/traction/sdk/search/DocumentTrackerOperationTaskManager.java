package core.traction.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.file.FileSearchExpression;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentTrackerOperationView;
import com.bralatix.sdk.search.DocumentTrackerOperations;
import com.bralatix.sdk.search.SearchChunkFailedException;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchEngineDocumentTrackerModificationException;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.search.shared.view.SearchIndexer;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.util.task.ViewBasedTask;

import java.text.DateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tsi.admin.ServerAdmin;

/**
 * Manages interactions with document tracker operations: starting, pausing, resuming and
 * canceling them.  A document tracker task is manifest at the task level as a view-based task,
 * whose run blocks until permission to run is granted.
 */
public final class DocumentTrackerOperationTaskManager {

    // Name of the view type managed by this class
    private static final String TASK_VIEW_TYPE = "extsearch_task";



    // Various states the manager can be in.
    private static enum State {

        // Not running
        IDLE,

        // Running - starting or resumed
        STARTING,
        RUNNING,

        // Pause requested
        PAUSING,
        PAUSED,

        // Resume requested
        RESUMING,

        // Cancel requested
        CANCELING
    }



    // Possible transitions between states
    private static enum Transition {

        // No transition required
        NONE,

        // Transition from Pausing to Paused
        PAUSE,

        // Transition from Resuming to Running or Starting
        RESUME,

        // Transition from Canceling to Idle
        END
    }



    // New state after transition
    private static enum NewState {

        // Can run
        RUNNING,

        // Cannot run; should check again after a brief sleep
        PAUSED,

        // Resumed after having been paused
        RESUMED,

        // Run canceled - view is expected to kill itself now
        CANCELED
    }



    // View-based task.  This instance is intended to have a one-to-one relationship with the view
    // that it drives.  A task is created per operation.
    private final class DocumentTrackerOperationTask extends ViewBasedTask {



        // Indicates whether this task has already enqueued its start attempt
        private final AtomicBoolean started = new AtomicBoolean(false);



        // Actions associated with the document tracker operation
        private final DocumentTrackerOperations.Type forType;



        // Tool to start the view.  May only be run once.
        private final Runnable starter = new Runnable() {

            @Override
            public final void run() {
                // Only the first run of the starter reaches requestStart; any later run throws,
                // even from another thread, so one task can never launch two views.
                if (started.compareAndSet(false, true)) {
                    // The started flag stays true even if requestStart throws or drops the
                    // request, so a starter cannot be retried; a new one comes from setUpTask.
                    requestStart(DocumentTrackerOperationTask.this);
                } else {
                    throw new IllegalStateException("Already requested this task to be started.");
                }
            }
        };



        // Create a task for the specified operation type.
        private DocumentTrackerOperationTask(DocumentTrackerOperations.Type forType, String queryString) {
            // The view runs as the super user, not as the requester; the requester's document
            // scopes are checked in setUpTask before this task is created.
            super(TASK_VIEW_TYPE, Engine.atoms.getSuperUser());
            this.forType = forType;
            // The parameters are the query string built by getTaskRequestQueryString, so each task
            // carries its own engine, op and scope values.
            setParameters(queryString);
        }



        // Meter start time, set in onBeforeRun
        private long meterStart;



        // Called at the beginning of task run
        @Override
        protected final void onBeforeRun() {
            // Blocks before the meter starts, so time spent paused or waiting for the indexer
            // before the first batch is not metered. If a cancel arrives while waiting,
            // ViewCompleteException is thrown and the meter is never started.
            waitToStart();
            Debug.log.println("Starting " + forType + " task for " + DocumentTrackerOperationTaskManager.this.getEngineName());
            // The meter may be null for a type; onAfterRun checks again before ending it.
            Meter meter = forType.getMeter();
            if (meter != null) {
                meterStart = meter.start();
            }
        }



        // Called at the end of task run
        @Override
        protected final void onAfterRun() {
            Debug.log.println("Finished " + forType + " task for " + DocumentTrackerOperationTaskManager.this.getEngineName());
            Meter meter = forType.getMeter();
            if (meter != null) {
                meter.end(meterStart);
            }
        }



        // Request id made of the engine name and the operation type
        @Override
        public final String getRequestId() {
            return DocumentTrackerOperationTaskManager.this.getEngineName() + "-" + forType;
        }



        // Get the operation type associated with this task
        public final DocumentTrackerOperations.Type getOperationType() {
            return forType;
        }



        // Get the start method for this task.
        private final Runnable getTaskStarter() {
            return starter;
        }



        // Check whether the operation can be started.  If not, wait until the operation should
        // be run.
        private final void waitToStart() {

            // Wait until the go signal is received
            checkTaskRun(true);

            // Special waiting conditions
            switch (forType) {

                // These operations need to wait until the indexer is done running.
                case RESET_ADD:
                case VERIFY:
                    // Runs for both RESET_ADD and VERIFY after the go signal, so a pause or cancel
                    // requested during this wait is only seen at the next check-in.
                    waitForIndexerNotRunning();
                    break;

                // Nothing special here
                default:
            }
        }



        // Wait for the standard indexer to finish running.
        private final void waitForIndexerNotRunning() {
            String engineName = DocumentTrackerOperationTaskManager.this.getEngineName();
            // Polls every 2.5 seconds with no time limit and does not look at the state, so a
            // cancel takes effect only after the indexer is idle.
            while (SearchIndexer.indexerIsBusy(engineName)) {
                ThreadsUtil.tryToSleep(2500);
            }
        }
    }



    // Receives event notifications from the logic that performs the document tracker updates.
    private final class DefaultOperationEvents implements DocumentTrackerOperations.OperationEvents {



        // Date formatter
        private final DateFormat dateFormat = DateFormats.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);



        @Override
        public final void onVisitDocument(Document lastDocument) {
            // lastDocument and its creation date must be non-null here.
            String encodedDateCreated = dateFormat.format(lastDocument.getDateCreated());
            String statusMessage = "Crawl Phase; Last Document: " + lastDocument.getDocumentDisplayId() + " (" + encodedDateCreated + ")";
            // Every event callback checks in, so pause and cancel requests take effect at
            // document, status and failure events. A cancel surfaces as ViewCompleteException
            // thrown out of the callback into the operation logic.
            checkInAndUpdateStatus(statusMessage);
        }



        @Override
        public final void onStatusUpdate(String statusMessage) {
            checkInAndUpdateStatus(statusMessage);
        }



        @Override
        public final void onCommitFailure(SearchEngineDocumentTrackerModificationException error, int attemptsSoFar) {
            checkInAndUpdateStatus("Commit Failure (attempt " + attemptsSoFar + "): " + error);
        }


        @Override
        public void onChunkQueryFailure(SearchChunkFailedException error, int attemptsSoFar) {
            checkInAndUpdateStatus("Chunk Query Failure (attempt " + attemptsSoFar + "): " + error);
        }



        // Exempt from wait
        @Override
        public final void onOperationComplete() {
            // Does not check in; it resets the manager to idle, clearing type, state, status and
            // task, so a new operation may start at once.
            DocumentTrackerOperationTaskManager.this.onOperationComplete();
        }



        // Exempt from wait
        @Override
        public final void onBeforeLongRunningTrackerModification() {
            // Each call must be paired with onAfterLongRunningTrackerModification; the counter is
            // what indexerShouldWait reports, and an unpaired call leaves the indexer waiting.
            DocumentTrackerOperationTaskManager.this.addIndexerWait();
        }



        // Exempt from wait
        @Override
        public final void onAfterLongRunningTrackerModification() {
            DocumentTrackerOperationTaskManager.this.removeIndexerWait();
        }
    }



    // Common query string generation for the tasks
    private final String getTaskRequestQueryString(DocumentTrackerOperations.Type forType,
            DateRange dateRange, Set<String> documentScopes, SearchExpression entrySearch, FileSearchExpression fileSearch) {

        // Create the base query elements
        Map<String, String> params = new LinkedHashMap<String, String>();
        // LinkedHashMap keeps insertion order, so the query string lists engine, op and
        // documentScope first, then whichever of sdate, edate, find and fsearch are present.
        params.put("engine", getEngineName());
        // The lower-cased constant name, e.g. RESET_ADD gives "reset_add".
        params.put("op", forType.name().toLowerCase());

        // Use the default document scopes unless specified
        String documentScopesStr;
        if (CollectionsUtil.isNullOrEmpty(documentScopes)) {
            // A null or empty scope set both fall back to this default.
            documentScopesStr = "e,a,p";
        } else {
            documentScopesStr = NativeTypeConversion.list2string(documentScopes, false, true, ",");
        }
        params.put("documentScope", documentScopesStr);

        // Add extra elements for partial update
        if (dateRange != null) {
            DateRange.UrlParameters urlParams = dateRange.getUrlParameters(DateFormats.getUrlDateFormat());
            // Each bound is sent only if present, so an open-ended range yields just one of sdate
            // or edate.
            CollectionsUtil.putIfNotNull("sdate", urlParams.getSdate(), params);
            CollectionsUtil.putIfNotNull("edate", urlParams.getEdate(), params);
        }

        if (entrySearch != null) {
            params.put("find", entrySearch.getPrefixExpression());
        }

        if (fileSearch != null) {
            params.put("fsearch", fileSearch.getEncoding());
        }

        // Generate the request
        return UrlUtil.getQueryString(params);
    }



    // Operations of the search engine for which we're running a task
    private final DocumentTrackerOperations_ ops;



    // Current state
    private State state;
    private DocumentTrackerOperations.Type type;
    /**
     * A null type is the marker that nothing is running; requestStart and the pause, resume and
     * cancel checks all rely on it.
     */
    private final synchronized void setIdle() {
        type = null;
        state = State.IDLE;
        statusMessage = null;
        task = null;
    }
    private final String getEngineName() {
        return ops.getEngineName();
    }



    // Create the manager.
    public DocumentTrackerOperationTaskManager(DocumentTrackerOperations_ ops) {
        this.ops = ops;
        // Must run before any request so that state is never null; getTransition throws on a null
        // state.
        setIdle();
        opEvents = new DefaultOperationEvents();
    }



    /** Actual state snapshot implementation, see {@link DocumentTrackerOperations.State} for description. */
    public static final class Snapshot implements DocumentTrackerOperations.State {

        public Snapshot(DocumentTrackerOperations.Type type, boolean paused, Object statusMessage) {
            this.type       = type;
            this.paused     = paused;
            this.statusMessage = statusMessage;
        }



        /**
         * Status message at the time of getting the snapshot
         */
        public final Object statusMessage;



        /**
         * Current operation's type
         */
        public final DocumentTrackerOperations.Type type;



        /**
         * Whether currently paused, or have been at the time of getting a snapshot
         */
        public final boolean paused;



        // Getters
        @Override
        public final DocumentTrackerOperations.Type getType() {
            return type;
        }
        @Override
        public final boolean isPaused() {
            return paused;
        }
        @Override
        public final String getStatusMessage() {
            return Objects.toString(statusMessage, "");
        }
    }



    /**
     * Get a snapshot of the task manager in order to determine the current state of the
     * associated engine.
     */
    public final synchronized Snapshot getSnapshot() {
        // PAUSING already counts as paused, so a snapshot right after a pause request reports it
        // before the task thread has reached its next check-in.
        return new Snapshot(type, state == State.PAUSED || state == State.PAUSING, statusMessage);
    }



    /**
     * Set up a tracker operation.  This method returns quickly, before the resulting operation
     * runs.  The returned runnable starts the operation and may only be run once.
     *
     * @param context the context under which the managing view will execute.
     * @param trackerOps the {@link DocumentTrackerOperations_} instance.
     * @param requestedType the type of operation requested.
     * @param dateRange date range for a partial operation
     * @param documentScopes scope of documents to index, or {@code null} for standard default.
     * @param entrySearch pre-filter for entries in the partial update.
     * @param fileSearch pre-filter for files in the partial update.
     * @return the runnable that starts the requested update operation.
     * @throws AuthenticationException if the document scope checks fail.
     */
    public final Runnable setUpTask(Context context, DocumentTrackerOperations_ trackerOps,
            DocumentTrackerOperations.Type requestedType, DateRange dateRange, Set<String> documentScopes,
            SearchExpression entrySearch, FileSearchExpression fileSearch) throws AuthenticationException {

        // Check that the indexer and new index is ready
        SearchEngine<?, ?> engine = ops.getEngine();
        // The readiness checks come before the null-type check, so an engine that is not ready is
        // reported even for an empty request.
        engine.checkReadyToModifyIndexX();
        engine.getSearchConnector().checkIndexAdminUnlockedX();

        // Operation cannot be null
        if (requestedType == null) {
            throw new MessageException("No operation requested?");
        }

        // Perform SDK-level checks
        DocumentTrackerOperationView.checkDocumentScopesX(context, documentScopes);

        // Create the task and hand out its starter
        return createTask(trackerOps, requestedType, dateRange, documentScopes, entrySearch, fileSearch).getTaskStarter();
    }



    // Get a new task for the specified document tracker operation.
    private final DocumentTrackerOperationTask createTask(DocumentTrackerOperations_ ops,
            DocumentTrackerOperations.Type requestedType, DateRange dateRange, Set<String> documentScopes,
            SearchExpression entrySearch, FileSearchExpression fileSearch) {
        DocumentTrackerOperationTask newTask = new DocumentTrackerOperationTask(requestedType,
                getTaskRequestQueryString(requestedType, dateRange, documentScopes, entrySearch, fileSearch));
        return newTask;
    }



    // SDK - Start the new operation.  This only happens if no previous operation is running.
    // Synchronized so that concurrent requests cannot start multiple views.
    private final synchronized void requestStart(DocumentTrackerOperationTask newTask) {

        // Only if idle can we request to start a new operation.
        if (type != null) {

            // Get the operation type for more specific error handling
            switch (type) {

                // Attempts to start a new reset operation while one is running
                case RESET_ADD:
                case RESET_UPDATE:
                case RESET_REMOVE:
                    throw new MessageException(i18n.core("extsearch_admin_reset_already_in_progress_error_message"));

                // Attempts to start verification while verification is already running
                case VERIFY:
                    throw new MessageException(i18n.core("extsearch_admin_verify_already_in_progress_message"));

                // Any other ongoing operation
                default:
                    // Another type is running: this request is refused with an error and
                    // newTask never runs.
                    throw new MessageException("Another operation is already in progress: " + type + ".");
            }
        }

        // Set up internal notes
        type  = newTask.getOperationType();
        // The fields are set under the lock before the thread is launched, so the task's first
        // check-in sees STARTING, or a pause or cancel requested after it, never IDLE.
        state = State.STARTING;
        task  = newTask;

        // Start running the task in a separate thread
        ThreadsUtil.runInSeparateThread(task);
    }



    /**
     * SDK - Ask the tracker to pause.  If the tracker is already paused or pausing, do nothing.
     * @param requestedType the type of the requested operation.  Must be equal to the
     * ongoing operation's type.
     * @throws MessageException if no operation is running, if the ongoing task is being canceled,
     * or if the task's operation type is incorrect.
     */
    public final synchronized void requestPause(DocumentTrackerOperations.Type requestedType) throws MessageException {
        checkMatchingOperationX(requestedType);
        switch (state) {
            case IDLE:
                throw new MessageException("No task to pause.");
            case STARTING:
            case RUNNING:
            case RESUMING:
                // Only a request; the task thread moves it to PAUSED at its next check-in through
                // doTransition.
                state = State.PAUSING;
                return;
            case CANCELING:
                throw new MessageException("Task cancelation already in progress.");

            // Ignore the pause request
            default:
                return;
        }
    }



    /**
     * SDK - Ask the tracker to resume.  If the tracker is starting, running or resuming, do nothing.
     * @param requestedType the type of the requested operation.  Must be equal to the
     * ongoing operation's type.
     * @throws MessageException if no operation is running, if the ongoing task is being canceled,
     * or if the task's operation type is incorrect.
     */
    public final synchronized void requestResume(DocumentTrackerOperations.Type requestedType) throws MessageException {
        checkMatchingOperationX(requestedType);
        switch (state) {
            case IDLE:
                throw new MessageException("No task to pause.");
            case PAUSING:
            case PAUSED:
                // PAUSING is accepted too, so a pause the task has not yet seen is simply
                // withdrawn; RESUMING becomes STARTING or RUNNING at the next check-in.
                state = State.RESUMING;
                return;
            case CANCELING:
                throw new MessageException("Task cancelation already in progress.");

            // Ignore the resume request
            default:
                return;
        }
    }



    /**
     * SDK - Ask the tracker to cancel the current operation.  If the tracker is already shutting
     * down do nothing.
     * @param requestedType the type of the requested operation.  Must be equal to the
     * ongoing operation's type.
     * @throws MessageException if no operation is running, or if the task's operation type is
     * incorrect.
     */
    public final synchronized void requestCancel(DocumentTrackerOperations.Type requestedType) throws MessageException {
        checkMatchingOperationX(requestedType);
        switch (state) {
            case STARTING:
            case RUNNING:
            case PAUSING:
            case PAUSED:
            case RESUMING:
                // Applied at the task's next check-in, which resets to idle and throws
                // ViewCompleteException; until then type stays set and new operations are refused.
                state = State.CANCELING;
                return;

            // Considered already canceled.  This includes the following states:
            // - Idle
            // - Already canceling
            default:
                return;
        }
    }



    /**
     * SDK - Ask the manager to pause the current operation, whatever its type.
     */
    public final synchronized void requestPause() {
        // With no operation this is a silent no-op, whereas the typed variant throws.
        if (type == null) {
            return;
        }
        switch (state) {
            case STARTING:
            case RUNNING:
            case RESUMING:
                state = State.PAUSING;
                return;

            // Nothing to do.  This includes the following states:
            // - Idle
            // - Already canceling
            // - Paused
            // - Pausing
            default:
                return;
        }
    }



    /**
     * SDK - Ask the manager to resume the current operation, whatever its type.
     */
    public final synchronized void requestResume() {
        // With no operation this is a silent no-op, whereas the typed variant throws.
        if (type == null) {
            return;
        }
        switch (state) {
            case PAUSING:
            case PAUSED:
                state = State.RESUMING;
                return;

            // Nothing to do.  This includes the following states:
            // - Idle
            // - Already canceling
            // - Running
            // - Resuming
            // - Starting
            default:
                return;
        }
    }



    // Generic check for x-sdk pause/resume/cancel.  Rejects operations that do not match the
    // ongoing operation
    private final synchronized void checkMatchingOperationX(DocumentTrackerOperations.Type requestedOperation) throws MessageException {

        // There must be an operation
        if (type == null) {
            throw new MessageException("There is no ongoing operation.");
        }

        // Proposed operation must match the ongoing operation type
        if (type != requestedOperation) {
            throw new MessageException("The requested operation was " + requestedOperation
                + " but the ongoing operation was " + type + ".");
        }
    }



    // Status message and view-based task reference; synchronize to use the task.
    private volatile Object statusMessage = null;
    /**
     * Read and written only under the manager's lock; getOperationEvents copies it under the lock
     * before using it. statusMessage is volatile and written without the lock.
     */
    private DocumentTrackerOperationTask task;
    public final void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }



    /**
     * Block until the task is allowed to run.  A ViewCompleteException is thrown if the
     * task was canceled.
     */
    public final void checkTaskRun(boolean onStart) throws MessageException {
        // Runs on the task thread. The lock is taken only inside each check, never across the
        // one-second sleeps, so request methods are not blocked while the task is paused.
        boolean check = shouldRun(onStart);
        while (!check) {
            ThreadsUtil.tryToSleep(1000);
            check = shouldRun(onStart);
        }
    }



    // Count of the requested indexer waits.  Allows multiple clients to request waits safely
    // in a concurrent environment.
    private final AtomicInteger indexerWaits = new AtomicInteger(0);
    /**
     * True while any long-running tracker modification is in progress; overlapping ones each add
     * one.
     */
    public final boolean getIndexerWait() { return indexerWaits.get() != 0; }



    /**
     * Get the operation events implementation for the ongoing operation.
     * @param context the requestor's context.
     * @throws ForbiddenException if context is for a different task than is set to run.
     * @return the operation events implementation.
     */
    public final DocumentTrackerOperations.OperationEvents getOperationEvents(Context context) {
        DocumentTrackerOperationTask currentTask;
        synchronized (this) {
            currentTask = task;
        }
        // Events are handed out only to the context of the current task's request; once the
        // manager is idle and the task is null, every caller gets ForbiddenException.
        if (currentTask != null && currentTask.isSameRequest(context)) {
            return opEvents;
        } else {
            throw new ForbiddenException();
        }
    }



    // Operation events implementation
    private final DocumentTrackerOperations.OperationEvents opEvents;



    // Reset to idle once the task reports completion.
    private final synchronized void onTaskCompleted() {
        setIdle();
    }



    // Determine whether the ongoing view should run, following any state transitions.
    private final boolean shouldRun(boolean onStart) {

        // Allow state to transition and check what our next move is.
        NewState newState = doTransition(onStart);

        switch (newState) {

            // Can progress; sleep for the inter-batch wait time unless just starting
            case RUNNING:
                // The inter-batch delay applies only to check-ins during the run, not to the
                // initial start and not right after a resume.
                if (!onStart) {
                    waitBetweenCrawlerBatches();
                }
                return true;

            // Cannot progress, sleep for some arbitrary length
            case PAUSED:
                // Returning false makes checkTaskRun sleep one second and check again.
                return false;

            // Can progress after having been paused
            case RESUMED:
                return true;

            // End the task
            case CANCELED:
                // Thrown after doTransition has already reset to idle, so a new operation may
                // start before this view unwinds.
                throw new ViewCompleteException("This exception was generated because the document tracker operation task was canceled.");

            // Should never get here
            default:
                throw new MatchException(null, null);
        }
    }



    // Check for and apply state transitions.
    private final synchronized NewState doTransition(boolean onStart) {

        // Determine and process the desired transition
        switch (getTransition()) {

            // No state transition
            case NONE:
                if (state == State.PAUSED) {
                    return NewState.PAUSED;
                } else if (state == State.RUNNING || state == State.STARTING) {
                    return NewState.RUNNING;
                } else {
                    throw new IllegalStateException("Expected a state transition; or a state of paused, running or starting.");
                }

            // Transition to paused state
            case PAUSE:
                state = State.PAUSED;
                return NewState.PAUSED;

            // Transition to resumed state
            case RESUME:
                // A resume before the first check-in goes back to STARTING, otherwise to RUNNING;
                // both then map to no transition.
                if (onStart) {
                    state = State.STARTING;
                } else {
                    state = State.RUNNING;
                }
                return NewState.RESUMED;

            // Transition to canceled state
            case END:
                // Also clears the task reference, so the canceled view can no longer obtain
                // operation events.
                setIdle();
                return NewState.CANCELED;

            default:
                throw new IllegalStateException("Missing state transition?");
        }
    }



    // Transition required by the current state.  NEVER returns an unknown state.
    private final synchronized Transition getTransition() {
        // An IDLE state has no transition and throws here, so a check-in after the manager went
        // idle, e.g. a callback after onOperationComplete, ends with IllegalStateException.
        return switch (state) {
            case State.STARTING, State.RUNNING, State.PAUSED     -> Transition.NONE;
            case State.PAUSING                                   -> Transition.PAUSE;
            case State.RESUMING                                  -> Transition.RESUME;
            case State.CANCELING                                 -> Transition.END;
            case null, default                                   -> throw new IllegalStateException();
        };
    }



    // Wait some time between crawler batches.  If the property is configured to a negative or
    // 0 length then don't sleep.
    private final void waitBetweenCrawlerBatches() {
        long waitTime = ServerAdmin.getServerDataInterpreter().getCrawlerInterBatchWaitTimeMs();
        // Zero or a negative value disables the delay.
        if (waitTime > 0L) {
            ThreadsUtil.tryToSleep(waitTime);
        }
    }



    // Update status and check in whether the task may continue
    private final void checkInAndUpdateStatus(String statusMessage) {
        // The status is set before checking in, so it stays visible in snapshots while the task is
        // held paused.
        setStatusMessage(statusMessage);
        checkTaskRun(false);
    }



    // Update status, but also set the state to be paused.  This will permit an operator
    // to review the status and perform a resume if needed.  Not used yet.
    private final void updateStatusForError(String errorMessage) {
        setStatusMessage(errorMessage);
        requestPause();
        checkTaskRun(false);
    }



    // Take on the responsibility of destroying the task once done.
    private final void onOperationComplete() {
        onTaskCompleted();
    }



    // Signal that the indexer should await the ongoing update.
    private final void addIndexerWait() {
        indexerWaits.incrementAndGet();
    }



    // Signal that the indexer no longer needs to await the ongoing update.
    private final void removeIndexerWait() {
        indexerWaits.decrementAndGet();
    }
}
