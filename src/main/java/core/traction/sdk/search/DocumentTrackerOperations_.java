/*
 * Keeps one operations holder per search engine name, each owning a single task manager, so every
 * caller for an engine shares the same operation and its state. SDK callers get a per-context
 * wrapper that checks server-admin rights before pause, resume and cancel, then forwards to the
 * manager.
 */
package core.traction.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.file.FileSearchExpression;
import com.bralatix.sdk.search.DocumentTrackerOperations;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.StringUtil;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import tsi.config.ConfigurationManager;

public final class DocumentTrackerOperations_
{

  /**
   * No code here removes entries, so a holder and its manager outlast any one operation.
   */
  private static final ConcurrentMap<String, DocumentTrackerOperations_> name2tracker = new ConcurrentHashMap<>();

  public static final DocumentTrackerOperations getSdkInstance(Context context, SearchEngine engine)
  {
    Objects.requireNonNull(context, "Context");

    // Each call builds a new wrapper bound to the context, while the holder behind it is shared
    // per engine.
    return getInstance(engine).sdkInstance(context);
  }

  public static final DocumentTrackerOperations_ getInstance(SearchEngine engine)
  {
    Objects.requireNonNull(engine, "SearchEngine");

    return getInstance(engine.getName());
  }

  public static final DocumentTrackerOperations_ getInstance(String engineName)
  {
    StringUtil.checkNotBlankX(engineName, "search engine name");

    // computeIfAbsent creates at most one holder per name, even under concurrent calls; blank
    // names are rejected first.
    return name2tracker.computeIfAbsent(engineName, DocumentTrackerOperations_::new);
  }

  /**
   * Per-context facade; the context supplies security checks and identifies the request in
   * getOperationEvents.
   */
  private final class SdkDocumentTrackerOperations implements DocumentTrackerOperations {

    private final Context context;

    private SdkDocumentTrackerOperations(Context context) {
      this.context = context;
    }

    @Override
    public final String toString() {
      return taskManager.toString();
    }

    @Override
    public final State getCurrentState() {
      return taskManager.getSnapshot();
    }

    @Override
    public final Runnable setUpOperation(
          Type operationType,
          DateRange dateRange,
          Set<String> documentScopes,
          SearchExpression entrySearch,
          FileSearchExpression fileSearch) throws AuthenticationException {

      // No admin check here; setUpTask checks the engine and document scopes against the context
      // itself.
      return taskManager.setUpTask(context, DocumentTrackerOperations_.this, operationType, dateRange, documentScopes, entrySearch, fileSearch);
    }

    @Override
    public final void cancel(Type operationType) throws AuthenticationException {
      context.getSecurityManager().checkServerAdminX();

      taskManager.requestCancel(operationType);
    }

    @Override
    public final void pause(Type operationType) throws AuthenticationException {
      context.getSecurityManager().checkServerAdminX();

      taskManager.requestPause(operationType);
    }

    @Override
    public final void resume(Type operationType) throws AuthenticationException {
      context.getSecurityManager().checkServerAdminX();
      // Resuming also requires the engine to be ready to modify its index; pause and cancel do
      // not.
      getEngine().checkReadyToModifyIndexX();

      taskManager.requestResume(operationType);
    }

    @Override
    public final void pauseAny() throws AuthenticationException {
      context.getSecurityManager().checkServerAdminX();

      taskManager.requestPause();
    }

    @Override
    public final void resumeAny() throws AuthenticationException {
      context.getSecurityManager().checkServerAdminX();
      getEngine().checkReadyToModifyIndexX();

      taskManager.requestResume();
    }

    @Override
    public final boolean indexerShouldWait() {
      // True while the running operation is inside a long-running tracker modification.
      return taskManager.getIndexerWait();
    }

    @Override
    public final OperationEvents getOperationEvents() {
      return taskManager.getOperationEvents(context);
    }
    
  } // SdkDocumentTrackerOperations

  private final String engineName;
  private final DocumentTrackerOperationTaskManager taskManager;

  private DocumentTrackerOperations_(String engineName) {
    this.engineName = engineName;
    // Passing this lets the manager reach the engine name and engine.
    this.taskManager = new DocumentTrackerOperationTaskManager(this);
  }

  public final SearchEngine getEngine() {
    // Looked up by name on each call rather than held here.
    return ConfigurationManager.getSearchFactory().getSearchEngine(engineName);
  }

  @Override
  public final String toString() {
    // With engine main and no operation this gives main: idle; otherwise, e.g., main: verify -
    // followed by the status message.
    DocumentTrackerOperations.State state = taskManager.getSnapshot();
    DocumentTrackerOperations.Type type = state.getType();
    if (type == null) {
      return engineName + ": idle";
    } else {
      return engineName + ": " + type.name().toLowerCase() + " - " + state.getStatusMessage();
    }
  }

  public final DocumentTrackerOperationTaskManager getTaskManager() {
    return taskManager;
  }

  public final String getEngineName() {
    return engineName;
  }

  public final DocumentTrackerOperations sdkInstance(Context context) {
    return new SdkDocumentTrackerOperations(context);
  }
  
}
