/*
 * Runs one document tracker operation at a time for a search engine as a background task, and lets
 * administrators pause, resume or cancel it through a small state machine. setUpTask validates the
 * request and returns a Runnable; running it records the operation type and state STARTING, then
 * starts the task on its own thread. The running operation reports progress through the
 * OperationEvents callbacks, and each callback stores a status message and then calls
 * checkTaskRun. checkTaskRun applies any pending pause, resume or cancel, and blocks while paused.
 * State changes go through synchronized methods, while the status message and indexer-wait count
 * are read without the lock.
 */
package core.traction.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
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

public final class DocumentTrackerOperationTaskManager {

  /**
   * Lifecycle of the current operation; IDLE holds exactly when type is null, since setIdle and
   * requestStart set both together. PAUSING, RESUMING and CANCELING are requests that the task
   * thread turns into a settled state at its next check-in.
   */
  private enum State {
    IDLE,
    STARTING,
    RUNNING,
    PAUSING,
    PAUSED,
    RESUMING,
    CANCELING;
  }

  /**
   * What doTransition must apply, as getTransition derives it: NONE for settled states, PAUSE for
   * PAUSING, RESUME for RESUMING, END for CANCELING.
   */
  private enum Transition {
    NONE,
    PAUSE,
    RESUME,
    END;
  }

  /**
   * Outcome of a check-in for shouldRun: RUNNING and RESUMED let the task go on, PAUSED makes
   * checkTaskRun sleep and retry, CANCELED ends the task with an exception.
   */
  private enum NewState {
    RUNNING,
    PAUSED,
    RESUMED,
    CANCELED;
  }

  /**
   * Per-engine holder that owns this manager; used for the engine name and SearchEngine.
   */
  private final DocumentTrackerOperations_ ops; 

  /**
   * Immutable view returned through the SDK; getSnapshot builds it under the lock so the three
   * fields agree.
   */
  public static final class Snapshot implements DocumentTrackerOperations.State {

    public final DocumentTrackerOperations.Type type;
    public final boolean paused;
    public final Object statusMessage;

    public Snapshot(DocumentTrackerOperations.Type type, boolean paused, Object statusMessage) {
      this.type = type;
      this.paused = paused;
      this.statusMessage = statusMessage;
    }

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
      // A null message, as after setIdle, reads as an empty string.
      return Objects.toString(statusMessage, "");
    }
  }

  /**
   * Callbacks the running operation calls; the status callbacks double as check-in points, so
   * pause and cancel only take effect when the operation calls one of them.
   */
  private final class DefaultOperationEvents implements DocumentTrackerOperations.OperationEvents {

    private final DateFormat dateFormat = DateFormats.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);

    @Override
    public final void onVisitDocument(Document lastDocument) {
      // The check-in may block here while paused, or throw ViewCompleteException if canceled,
      // which aborts the visiting operation.
      checkInAndUpdateStatus("Crawl Phase; Last Document: " + lastDocument.getDocumentDisplayId() + " (" + dateFormat.format(lastDocument.getDateCreated()) + ")");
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

    @Override
    public final void onOperationComplete() {
      // Completion returns the manager to idle so a new operation can be started.
      DocumentTrackerOperationTaskManager.this.onOperationComplete();
    }

    @Override
    public final void onBeforeLongRunningTrackerModification() {
      // Counted rather than flagged, so overlapping modifications keep the indexer waiting until
      // every one has ended.
      addIndexerWait();
    }

    @Override
    public final void onAfterLongRunningTrackerModification() {
      removeIndexerWait();
    }
  }

  private static final String TASK_VIEW_TYPE = "extsearch_task";

  /**
   * Background task for one operation, run as the super user with the request's query string as
   * parameters; onBeforeRun gates it on the manager's state and onAfterRun stops its timer.
   */
  private final class DocumentTrackerOperationTask extends ViewBasedTask {

    /**
     * Guards the starter so a task is handed to requestStart at most once.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    private final Runnable starter = new Runnable() {
      @Override
      public final void run() {
        // Hand the task over to be started; only allowed once.
        if (!started.compareAndSet(false, true))
          throw new IllegalStateException("Already requested this task to be started.");

        // May throw MessageException if a reset or verify is already in progress; the started flag
        // stays set, so this starter cannot be retried.
        requestStart(DocumentTrackerOperationTask.this);
      }
    };

    private final DocumentTrackerOperations.Type forType;
    /**
     * Started in onBeforeRun only when the operation type has a meter, and closed in onAfterRun.
     */
    private Resource runningTimer;

    private DocumentTrackerOperationTask(DocumentTrackerOperations.Type forType, String queryString) {
      super(TASK_VIEW_TYPE, Engine.atoms.getSuperUser());
      this.forType = forType;
      setParameters(queryString);
    }

    @Override
    protected final void onBeforeRun() {
      // Blocks until the manager lets the task run; a cancel while waiting throws before the timer
      // is started.
      waitToStart();

      Debug.log.println("Starting " + forType + " task for " + getEngineName());
      Meter meter = forType.getMeter();
      if (meter != null)
        runningTimer = meter.getTimer().start();
    }

    @Override
    protected final void onAfterRun() {
      Debug.log.println("Finished " + forType + " task for " + getEngineName());
      if (runningTimer != null)
        runningTimer.close();
    }

    @Override
    public final String getRequestId() {
      // Engine name, a hyphen and the operation type, such as main-VERIFY if Type keeps the
      // default enum toString.
      return getEngineName() + "-" + forType;
    }

    public final DocumentTrackerOperations.Type getOperationType() {
      return forType;
    }

    private final Runnable getTaskStarter() {
      return starter;
    }

    private final void waitToStart() {
      // Passing true makes a resume restore STARTING rather than RUNNING and skips the inter-batch
      // wait.
      checkTaskRun(true);

      // If we are resetting or verifying then wait until the indexer is done doing it's thing.
      switch (forType) {
        case RESET_ADD:
        case VERIFY:
          // Only these two types wait for the indexer; other types start as soon as the state
          // check passes.
          waitForIndexerNotRunning();
          break;
      }
    }

    private final void waitForIndexerNotRunning() {
      String engineName = getEngineName();
      // Polls every 2.5 seconds with no timeout; pause and cancel requests are not applied during
      // this loop, only at the next check-in.
      while (SearchIndexer.indexerIsBusy(engineName))
        ThreadsUtil.tryToSleep(2500);
    }

  } // DocumentTrackerOperationTask

  private final String getTaskRequestQueryString(
        DocumentTrackerOperations.Type forType,
        DateRange dateRange,
        Set<String> documentScopes,
        SearchExpression entrySearch,
        FileSearchExpression fileSearch
    ) {

    // Insertion order is kept, so parameters appear as engine, op, documentScope, sdate, edate,
    // find, fsearch, skipping absent ones.
    Map<String, String> params = new LinkedHashMap<>();
    params.put("engine", getEngineName());
    params.put("op", forType.name().toLowerCase());

    String documentScopesStr;
    // A null or empty scope set falls back to the fixed default list; otherwise the scopes are
    // joined with commas.
    if (CollectionsUtil.isNullOrEmpty(documentScopes))
      documentScopesStr = "e,a,p";
    else
      documentScopesStr = NativeTypeConversion.list2string(documentScopes, false, true, ",");

    params.put("documentScope", documentScopesStr);

    // putIfNotNull skips whichever date bound the range does not supply.
    if (dateRange != null) {
      DateRange.UrlParameters urlParams = dateRange.getUrlParameters(DateFormats.getUrlDateFormat());
      CollectionsUtil.putIfNotNull("sdate", urlParams.getSdate(), params);
      CollectionsUtil.putIfNotNull("edate", urlParams.getEdate(), params);
    }

    if (entrySearch != null)
      params.put("find", entrySearch.getPrefixExpression());

    if (fileSearch != null)
      params.put("fsearch", fileSearch.getEncoding());

    // Example: engine main, type VERIFY, no scopes, dates or searches gives engine=main,
    // op=verify, documentScope=e,a,p before UrlUtil builds the query string.
    return UrlUtil.getQueryString(params);
  }

  /**
   * Written by event callbacks on the task thread without the lock, hence volatile.
   */
  private volatile Object statusMessage = null;

  private DocumentTrackerOperations.Type type;
  /**
   * Guarded by this manager's lock, like type and task.
   */
  private State state;
  private DocumentTrackerOperationTask task;

  /**
   * Number of long-running tracker modifications in progress; nonzero tells the indexer to wait.
   */
  private final AtomicInteger indexerWaits = new AtomicInteger(0);

  private final DocumentTrackerOperations.OperationEvents opEvents;

  public DocumentTrackerOperationTaskManager(DocumentTrackerOperations_ ops) {
    this.ops = ops;
    // Starts idle so the first requestStart sees type as null.
    setIdle();
    this.opEvents = new DefaultOperationEvents();
  }

  /**
   * Clears the whole operation at once; used on completion and when a cancel is applied.
   */
  private final synchronized void setIdle() {
    this.type = null;
    this.state = State.IDLE;
    statusMessage = null;
    task = null;
  }

  private final String getEngineName() {
    return ops.getEngineName();
  }

  public final synchronized Snapshot getSnapshot() {
    // Ensure we take out the lock.
    return new Snapshot(type, (state == State.PAUSED || state == State.PAUSING), statusMessage);
  }

  /**
   * Checks run in order: engine ready to modify, index admin unlocked, a type given, document
   * scopes valid; any failure throws before a task is built. The returned Runnable starts the task
   * and may be run only once.
   */
  public final Runnable setUpTask(
        Context context,
        DocumentTrackerOperations_ trackerOps,
        DocumentTrackerOperations.Type requestedType,
        DateRange dateRange,
        Set<String> documentScopes,
        SearchExpression entrySearch,
        FileSearchExpression fileSearch) throws AuthenticationException {

    final SearchEngine engine = ops.getEngine();

    // Ensure that we're in a decent state for this sort of modification.
    engine.checkReadyToModifyIndexX();

    // Check that index administration is not locked.
    engine.getSearchConnector().checkIndexAdminUnlockedX();

    if (requestedType == null)
      throw new MessageException("No operation requested?");

    // Validate the requested document scopes.
    DocumentTrackerOperationView.checkDocumentScopesX(context, documentScopes);

    return createTask(trackerOps, requestedType, dateRange, documentScopes, entrySearch, fileSearch)
                .getTaskStarter();
  }

  private final DocumentTrackerOperationTask createTask(
        DocumentTrackerOperations_ trackerOps,
        DocumentTrackerOperations.Type requestedType,
        DateRange dateRange,
        Set<String> documentScopes,
        SearchExpression entrySearch,
        FileSearchExpression fileSearch) {

    return new DocumentTrackerOperationTask(requestedType, getTaskRequestQueryString(requestedType, dateRange, documentScopes, entrySearch, fileSearch));
  }

  /**
   * Starts the task only when no operation is recorded; a reset or verify already in progress
   * makes the request fail with a localized message.
   */
  private final synchronized void requestStart(DocumentTrackerOperationTask newTask) {
    if (type == null) {
      this.type = newTask.getOperationType();
      this.state = State.STARTING;
      this.task = newTask;
      // Type and state are set before the thread starts, so the task's first check-in already sees
      // STARTING.
      ThreadsUtil.runInSeparateThread(task);
    // If there is already something going on then check whether we should allow a new
    // task to be started.
    } else {
      switch (type) {
        // Only allow one reset to be in progress
        case RESET_ADD:
        case RESET_UPDATE:
        case RESET_REMOVE:
          throw new MessageException(i18n.core("extsearch_admin_reset_already_in_progress_error_message"));
        case VERIFY:
          throw new MessageException(i18n.core("extsearch_admin_verify_already_in_progress_message"));
      }
    }
  }

  /**
   * The type must match the ongoing operation or MessageException is thrown; PAUSING and PAUSED
   * are left as they are.
   */
  public final synchronized void requestPause(DocumentTrackerOperations.Type requestedType) throws MessageException {
    checkMatchingOperationX(requestedType);

    switch (state) {
      case IDLE:
        throw new MessageException("No task to pause.");
      case STARTING:
      case RUNNING:
      case RESUMING:
        // The task moves to PAUSED at its next check-in.
        state = State.PAUSING;
        break;
      case CANCELING:
        throw new MessageException("Task cancelation already in progress.");
    }
  }

  /**
   * From STARTING, RUNNING or RESUMING this does nothing; the IDLE case is never reached because
   * checkMatchingOperationX throws when no operation is recorded.
   */
  public final synchronized void requestResume(DocumentTrackerOperations.Type requestedType) throws MessageException {
    checkMatchingOperationX(requestedType);

    switch (state) {
      case IDLE:
        throw new MessageException("No task to pause.");
      case PAUSING:
      case PAUSED:
        state = State.RESUMING;
        break;
      case CANCELING:
        throw new MessageException("Task cancelation already in progress.");
    }
  }

  /**
   * Any active state becomes CANCELING, and a repeated cancel does nothing; the task then clears
   * the manager and throws ViewCompleteException at its next check-in.
   */
  public final synchronized void requestCancel(DocumentTrackerOperations.Type requestedType) throws MessageException {
    checkMatchingOperationX(requestedType);

    switch (state) {
      case STARTING:
      case RUNNING:
      case PAUSING:
      case PAUSED:
      case RESUMING:
        state = State.CANCELING;
        break;
      case CANCELING:
      case IDLE:
    }
  }

  /**
   * Untyped pause; does nothing when idle, already pausing or paused, or canceling.
   */
  public final synchronized void requestPause() {
    // Nothing to do.
    if (type == null)
      return;

    switch (state) {
      case STARTING:
      case RUNNING:
      case RESUMING:
        state = State.PAUSING;
        break;
    }
  }

  /**
   * Untyped resume; only PAUSING or PAUSED change, to RESUMING.
   */
  public final synchronized void requestResume() {
    // Nothing to do.
    if (type == null)
      return;

    switch (state) {
      case PAUSING:
      case PAUSED:
        state = State.RESUMING;
        break;
    }
  }

  /**
   * Rejects control requests when idle or aimed at another type, e.g. pausing VERIFY while a reset
   * runs.
   */
  private final synchronized void checkMatchingOperationX(DocumentTrackerOperations.Type requestedType) throws MessageException {
    if (type == null)
      throw new MessageException("There is no ongoing operation.");

    if (type != requestedType)
      throw new MessageException("The requested operation was " + requestedType + " but the ongoing operation was " + type + ".");
  }

  public final void setStatusMessage(String statusMessage) {
    this.statusMessage = statusMessage;
  }

  /**
   * Runs on the task thread and sleeps one second between checks while paused; onStart true marks
   * the check before any work.
   */
  public final void checkTaskRun(boolean onStart) throws MessageException {
    // Each pass applies at most one pending transition: RESUMING returns true at once, while
    // PAUSING becomes PAUSED and loops until a resume or cancel arrives.
    while (!shouldRun(onStart))
      ThreadsUtil.tryToSleep(1000);
  }

  /**
   * Read without the lock; true while any long-running modification is open.
   */
  public final boolean getIndexerWait() {
    return indexerWaits.get() != 0;
  }

  /**
   * Hands the shared events object only to the context whose request owns the current task; no
   * task or another context gets ForbiddenException. The task is read under the lock and checked
   * outside it.
   */
  public final DocumentTrackerOperations.OperationEvents getOperationEvents(Context context) {
    DocumentTrackerOperationTask currentTask;
    synchronized (this) {
      currentTask = task;
    }

    // Check that this task belongs to the same request.
    if (currentTask == null || !currentTask.isSameRequest(context))
      throw new ForbiddenException();

    return opEvents;
  }

  private final synchronized void onTaskCompleted() {
    // The task is going to wrap up and die.
    setIdle();
  }

  /**
   * A cancel escapes from here as ViewCompleteException, thrown on the task thread's check-in.
   */
  private final boolean shouldRun(boolean onStart) {
    NewState newState = doTransition(onStart);

    return switch (newState) {
      case RUNNING -> {
        // Only check-ins during the run pause for the configured inter-batch time; the start check
        // and a resumed check do not.
        if (!onStart)
          waitBetweenCrawlerBatches();
        yield true;
      }
      case PAUSED -> false;
      case RESUMED -> true;
      case CANCELED -> throw new ViewCompleteException("This exception was generated because the document tracker operation task was canceled.");
    };
  }

  /**
   * Applies one pending transition under the lock; STARTING stays STARTING here, and only a resume
   * with onStart false sets RUNNING.
   */
  private final synchronized NewState doTransition(boolean onStart) {
    Transition transition = getTransition();
    switch (transition) {
      case NONE:
          if (state == State.PAUSED)
            return NewState.PAUSED;
          else
          if (state == State.RUNNING || state == State.STARTING)
            return NewState.RUNNING;
          throw new IllegalStateException("Expected a state transition; or a state of paused, running or starting.");
      case PAUSE:
          state = State.PAUSED;
          return NewState.PAUSED;
      case RESUME:
          // On the start check, a resume goes back to STARTING, so later start checks still skip
          // the batch wait.
          if (onStart)
            state = State.STARTING;
          else
            state = State.RUNNING;
          return NewState.RESUMED;
      case END:
          // Clear things out.
          setIdle();
          // type, state, task and message are cleared before the task unwinds, so a new operation
          // may start meanwhile.
          return NewState.CANCELED;
      default:
        throw new IllegalStateException("Missing state transition?");
    }
  }

  /**
   * IDLE or a null state throws IllegalStateException, so checkTaskRun must only run while an
   * operation is recorded.
   */
  private final synchronized Transition getTransition() {
    return switch (state) {
      case STARTING, RUNNING, PAUSED -> Transition.NONE;
      case PAUSING -> Transition.PAUSE;
      case RESUMING -> Transition.RESUME;
      case CANCELING -> Transition.END;
      case null, default -> throw new IllegalStateException();
    };
  }

  /**
   * Read from server configuration on every call; zero or negative means no pause.
   */
  private final void waitBetweenCrawlerBatches() {
    long waitTime = ServerAdmin.getServerDataInterpreter().getCrawlerInterBatchWaitTimeMs();
    if (waitTime > 0L)
      ThreadsUtil.tryToSleep(waitTime);
  }

  /**
   * The message is stored before the check-in, so it shows even while the task is paused.
   */
  private final void checkInAndUpdateStatus(String statusMessage) {
    setStatusMessage(statusMessage);
    checkTaskRun(false);
  }

  private final  void updateStatusForError(String errorMessage) {
    setStatusMessage(errorMessage);
    requestPause();
    checkTaskRun(false); // Set task to wait
  }

  private final void onOperationComplete() {
    onTaskCompleted();
  }

  private final void addIndexerWait() {
    indexerWaits.incrementAndGet();
  }

  private final void removeIndexerWait() {
    indexerWaits.decrementAndGet();
  }
  
} // DocumentTrackerOperationTaskManager
