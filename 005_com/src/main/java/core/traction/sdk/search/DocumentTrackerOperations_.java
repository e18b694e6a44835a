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

/**
 * Impl-level search engine related document tracker operations.
 * Each instance is associated with one engine.  An instance is kept even after the engine
 * is deleted.
 */
public final class DocumentTrackerOperations_ {

    // Map of document tracker operations for open search engines
    private static final ConcurrentMap<String,DocumentTrackerOperations_> name2tracker = new ConcurrentHashMap<String,DocumentTrackerOperations_>();



    // Get the SDK instance.  Throw an NPE if no context is provided
    public static final DocumentTrackerOperations getSdkInstance(Context context, SearchEngine<?, ?> engine) {
        // A null context fails here; a null engine fails in getInstance.
        Objects.requireNonNull(context, "Context");
        return getInstance(engine).sdkInstance(context);
    }



    // Get the impl instance for the provided search engine
    public static final DocumentTrackerOperations_ getInstance(SearchEngine<?, ?> engine) {
        Objects.requireNonNull(engine, "SearchEngine");
        return getInstance(engine.getName());
    }



    // Get the impl instance for the provided search engine name
    public static final DocumentTrackerOperations_ getInstance(String engineName) {
        // Blank names are rejected before the map lookup.
        StringUtil.checkNotBlankX(engineName, "search engine name");
        // computeIfAbsent creates at most one instance per name, so every caller for an engine
        // shares one task manager. Entries are never removed in this class, so the instance
        // outlives its engine.
        return name2tracker.computeIfAbsent(engineName, DocumentTrackerOperations_::new);
    }



    // Implementation of the SDK DocumentTrackerOperations interface.
    private final class SdkDocumentTrackerOperations implements DocumentTrackerOperations {



        // Context of the requester
        private final Context context;
        private SdkDocumentTrackerOperations(Context context) {
            this.context = context;
        }



        /**
         * {@inheritDoc}
         * May be used in status lines and other places that support a string value.
         */
        @Override
        public final String toString() {
            return taskManager.toString();
        }



        @Override
        public final State getCurrentState() {
            return taskManager.getSnapshot();
        }



        @Override
        public final Runnable setUpOperation(Type operationType, DateRange dateRange, Set<String> documentScopes,
                SearchExpression entrySearch, FileSearchExpression fileSearch) throws AuthenticationException {
            // No server-admin check here, unlike cancel, pause and resume; setUpTask checks
            // document scopes against the requester's context instead.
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
            // Resume also requires the engine to be ready to modify the index; pause and cancel do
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
            return taskManager.getIndexerWait();
        }



        // Get the operation events for the tracker operation
        @Override
        public final OperationEvents getOperationEvents() {

            // Protect the events explicitly
            return taskManager.getOperationEvents(context);
        }
    }



    // Name of the search engine for which operations can be requested
    private final String engineName;



    // Get the search engine, which is useful when we want the most up to date version of something
    // from the engine.
    public final SearchEngine<?, ?> getEngine() {
        // Looked up by name on every call, so callers get whichever engine is currently registered
        // under that name.
        return ConfigurationManager.getSearchFactory().getSearchEngine(engineName);
    }



    // State manager implementation tracks current representation
    private final DocumentTrackerOperationTaskManager taskManager;



    // Create a new instance for the specified engine.
    private DocumentTrackerOperations_(String engineName) {
        this.engineName = engineName;
        // this is passed before construction completes; the manager's constructor only stores it
        // and resets to idle.
        taskManager = new DocumentTrackerOperationTaskManager(this);
    }



    // Impl
    @Override
    public final String toString() {
        DocumentTrackerOperations.State state = taskManager.getSnapshot();
        DocumentTrackerOperations.Type type = state.getType();
        // One snapshot supplies both type and message, so they come from the same moment; e.g.
        // "main: verify - Crawl Phase; ..." or "main: idle".
        return type == null ? engineName + ": idle" : engineName + ": " + type.name().toLowerCase() + " - " + state.getStatusMessage();
    }



    /**
     * Get the underlying task manager.
     */
    public final DocumentTrackerOperationTaskManager getTaskManager() {
        return taskManager;
    }



    public final String getEngineName() {
        return engineName;
    }



    public final DocumentTrackerOperations sdkInstance(Context context) {
        // A new wrapper per call, bound to the given context; all wrappers share this instance's
        // task manager.
        return new SdkDocumentTrackerOperations(context);
    }
}
