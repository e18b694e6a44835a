/*
 * Schedules and runs background passes that push tracked document changes into external search
 * engine indexes. For each engine that passes READY_TO_INDEX, process asks that engine's
 * IndexerTaskManager, held in a static map, to enqueue an IndexerRequestTask. An atomic status
 * moving IDLE to ENQUEUED to RUNNING and back to IDLE keeps at most one task per engine name
 * enqueued or running. Each task builds a fresh NextBatchIndexer. If the engine is initialized and
 * its batch manager is not overloaded, it handles removes, content and metadata updates, content
 * and metadata adds, and then pending verifications, in that order. Documents are loaded through
 * the journal request from getJournalRequestForIndexing, and load failures are recorded on the
 * document tracker.
 */
package com.bralatix.search.shared.view;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.search.BatchForAdd;
import com.bralatix.sdk.search.BatchForMetadataAdd;
import com.bralatix.sdk.search.BatchForMetadataUpdate;
import com.bralatix.sdk.search.BatchForRemove;
import com.bralatix.sdk.search.BatchForUpdate;
import com.bralatix.sdk.search.BatchManager;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.DocumentTrackerOperationView;
import com.bralatix.sdk.search.DocumentTrackerOperations;
import com.bralatix.sdk.search.SearchConfig;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchEngineDocumentTrackerModificationException;
import com.bralatix.sdk.search.SearchEngineIndexModificationException;
import com.bralatix.sdk.search.TrackedDocumentId;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.StackedEntryFormat;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

@SuppressWarnings("deprecation")
public class SearchIndexer extends ForEachSearchEngineProcessView {

    
    /**
     * Upper bound on tracked IDs fetched per status query, so one pass considers at most 2000
     * candidates for each of remove, update, metadata update, add and metadata add. The
     * pending-verify query uses its own limit of 5000.
     */
    private static final int MAX_CANDIDATE_DOCUMENTS_PER_BATCH = 2000;
    
    
    //
    // Indexer lifecycle
    //
    
    private static enum IndexerTaskStatus {
        /**
         * No task is enqueued or running; runIfReady may move from here to ENQUEUED.
         */
        IDLE,
        /**
         * Set by runIfReady before the task is handed to the server; onTaskStart requires this
         * state.
         */
        ENQUEUED,
        /**
         * Held from onTaskStart until onTaskFinish, inside IndexerRequestTask.execute.
         */
        RUNNING;
    }
    
    /**
     * Per-engine gate that serializes indexer tasks with compare-and-set transitions;
     * engine2manager holds one instance per engine name.
     */
    private static final class IndexerTaskManager {

        private final String engineName;
        /**
         * Atomic because the scheduling thread and the task thread both change it without locks;
         * each transition succeeds only from its expected prior state.
         */
        private final AtomicReference<IndexerTaskStatus> status;
        
        private IndexerTaskManager(String engineName) {
            this.engineName = engineName;
            this.status = new AtomicReference<>(IndexerTaskStatus.IDLE);
        }
        @Override
        public final String toString() {
            return "IndexerTaskManager for " + engineName + " [" + status + "]";
        }
        /**
         * Busy covers both ENQUEUED and RUNNING, so an engine whose task is queued but not yet
         * started is also skipped by READY_TO_INDEX and indexerIsBusy.
         */
        public final boolean isBusy() {
            switch (status.get()) {
            case ENQUEUED:
            case RUNNING: return true;
            case IDLE: return false;
            default: throw new MatchException(null, null);
            }
        }
        /**
         * A non-super user only triggers a warning; the task is still enqueued under that context.
         */
        public final void runIfReady(Context context) {
            if (!context.getUser().isSuper())
                Debug.logWarning("The external search engine index updater is being run as " + context.getUser() + " instead of the built-in \"(super)\" user account.");
            // Only one of several racing callers can win the IDLE to ENQUEUED swap, so concurrent
            // scheduling passes cannot enqueue two tasks for the same engine; every loser returns
            // without enqueueing.
            if (status.compareAndSet(IndexerTaskStatus.IDLE, IndexerTaskStatus.ENQUEUED))
                Debug.extsearch.println("Enqueueing indexer task for ", engineName, ".");
            else {
                Debug.extsearch.println("Skipping indexer task for ", engineName, " because it's already enqueued or running.");
                return;
            }
            try {
                // The source entry tags the request as "indexer-" plus the engine name, matching
                // the prefix of IndexerRequestTask.getId.
                context.getServer().runRequestTask(context, new IndexerRequestTask(engineName), ImmutableMap.of("source", "indexer-" + engineName), false);
            } catch (Exception e) {
                // Resetting to IDLE after a failed enqueue is required; otherwise the status would
                // stay ENQUEUED with no task to advance it, and the engine would be reported busy
                // on every later pass.
                status.set(IndexerTaskStatus.IDLE);
                Debug.logError(e, "Failed to enqueue an indexer request task for " + engineName);
            }
        }
        /**
         * Throws IllegalStateException unless the status was ENQUEUED, so a task executed without
         * going through runIfReady, or started twice, fails before it indexes anything.
         */
        public final void onTaskStart() {
            if (status.compareAndSet(IndexerTaskStatus.ENQUEUED, IndexerTaskStatus.RUNNING))
                return;
            throw new IllegalStateException();
        }
        /**
         * Throws IllegalStateException unless the status was RUNNING; on success the engine
         * becomes schedulable again.
         */
        public final void onTaskFinish() {
            if (status.compareAndSet(IndexerTaskStatus.RUNNING, IndexerTaskStatus.IDLE))
                return;
            throw new IllegalStateException();
        }
    }
    
    /**
     * Static, so the gating is shared by every SearchIndexer view instance and keyed only by
     * engine name; entries are only added, through computeIfAbsent.
     */
    private static final ConcurrentMap<String,IndexerTaskManager> engine2manager = new ConcurrentHashMap<>();
    
    /**
     * Reads the map without creating a manager, so an engine that was never scheduled reports
     * false.
     */
    public static final boolean indexerIsBusy(String engineName) {
        IndexerTaskManager manager = engine2manager.get(engineName);
        if (manager == null)
            return false;
        else if (manager.isBusy())
            return true;
        else
            return false;
    }
    
    /** Gets the current IndexerTaskManager for the specified engine, or adds a new one if this is the first request for the engine. */
    private static final IndexerTaskManager getIndexerTaskManager(String engineName) {
        // ConcurrentHashMap.computeIfAbsent is atomic per key, so concurrent first requests for
        // one engine share a single manager and therefore a single status.
        return engine2manager.computeIfAbsent(engineName, IndexerTaskManager::new);
    }
    
    
    
    //
    // Indexer task
    //
    
    /** The background task */
    private static final class IndexerRequestTask implements RequestTask {
        
        private final String engineName;
        /**
         * Creation time in milliseconds; with the engine name it forms getId, for example
         * "indexer-main-" followed by that number.
         */
        private final long id;
        
        private IndexerRequestTask(String engineName) {
            this.engineName = engineName;
            this.id = System.currentTimeMillis();
        }

        @Override
        public final String toString() {
            return "IndexerRequestTask for " + engineName + " [" + id + "]";
        }
        @Override
        public final void execute(Context context) {
            // onTaskStart sits outside the try, so if the state check throws, the finally block
            // does not run and the status is left unchanged.
            getIndexerTaskManager(engineName).onTaskStart();
            try {
                getNextBatchIndexer(context).run();
            } catch (TractionRuntimeException e) {
                // The TractionRuntimeException catch must come before the general Exception catch;
                // otherwise it would be wrapped a second time.
                throw e;  // Rethrow unwrapped
            } catch (Exception e) {   // Wrap anything else
                // Any other exception, including checked tracker and authentication failures, is
                // wrapped with a message naming the engine.
                throw new TractionRuntimeException("There was an unexpected error updating the index for the " + engineName + " engine.", e, 0);
            } finally {
                // Runs on success and on failure, returning the status to IDLE so the engine can
                // be scheduled on a later pass.
                getIndexerTaskManager(engineName).onTaskFinish();
            }
            // Reached only when the pass completes without an exception.
            Debug.extsearch.println("Finished executing indexer for ", engineName, ".");
        }
        @Override
        public final void onError(Exception e) {
            Debug.logError(e, "Failed to execute indexer for " + engineName);
        }
        @Override
        public final String getId() {
            return "indexer-" + engineName + "-" + id;
        }
        
        /**
         * Looks up the engine by name when the task executes, not when it is enqueued, and fetches
         * the tracker and batch manager for this task's context.
         */
        private final NextBatchIndexer getNextBatchIndexer(Context context) throws AuthenticationException {
            SearchEngine engine = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
            return new NextBatchIndexer(context, engine, engine.getDocumentTracker(context), engine.getBatchManager(context));
        }
    }
    
    /** Runs a single search indexing pass, with the indexing state confined to a fresh instance per task */
    private static final class NextBatchIndexer {
        
        private final Context context;
        private final SearchEngine engine;
        /**
         * Built once per pass in the constructor and reused for every document load in
         * tryToGetDocument.
         */
        private final JournalRequest indexerJreq;
        private final DocumentTracker tracker;
        private final BatchManager batches;
        private final SearchConnector search;
        
        private NextBatchIndexer(Context context, SearchEngine engine, DocumentTracker tracker, BatchManager batches) {
            this.context = context;
            this.engine = engine;
            this.search = engine.getSearchConnector();
            this.tracker = tracker;
            this.batches = batches;
            this.indexerJreq = getJournalRequestForIndexing(context, engine);
        }
        
        @Override
        public final String toString() {
            return "NextBatchIndexer for " + engine;
        }
        
        /**
         * A failed batch send is only logged, so the later phases still run. A
         * SearchEngineDocumentTrackerModificationException from any phase propagates and skips the
         * phases after it.
         */
        public final void run() throws SearchEngineDocumentTrackerModificationException {
            
            // Returns quietly when the engine is not initialized; nothing is marked, and a later
            // scheduled pass retries.
            if (!engine.checkInitQ()) {
                Debug.logWarning("Search indexer cannot run for search engine " + engine.getName()
                        + " because its configuration is not ready for this attempt to index any waiting documents."
                        + " This should be a transient condition, but if this warning persists, please contact Northwind Labs support for assistance.");
                return;
            }
            
            // Stop immediately if the batch manager reports too much pending work.
            if (batches.getState().tooMuchPending()) {
                Debug.extsearch.println("[", engine.getName(), "] ", "Too much pending, waiting.");
                return;
            }
            
            // Each phase builds and sends at most one batch per pass, so work that does not fit
            // waits for the next scheduled run.
            processRemoves();
            processUpdates();
            processAdds();
            processPendingVerify();
            // Dumps tracker and batch manager state only when extsearch debugging is enabled.
            debug();
        }
        
        private final void processRemoves() throws ConfigurationException, LicenseException, SearchEngineDocumentTrackerModificationException {
            // Removals need only the tracked ID, so unlike the other phases no document is loaded
            // or checked for eligibility.
            Iterator<TrackedDocumentId> needsRemove = tracker.getTrackedIds(DocumentStatus.NEEDS_REMOVE, MAX_CANDIDATE_DOCUMENTS_PER_BATCH).iterator();
            if (!needsRemove.hasNext())
                return;
            onBeforeStartNewBatch("remove");
            BatchForRemove batch = BatchForRemove.createInstance(batches);
            while (needsRemove.hasNext()) {
                TrackedDocumentId trackedId = needsRemove.next();
                // A refused ID is left out and the loop stops; it and every remaining ID keep
                // NEEDS_REMOVE for a later pass.
                if (!batch.addDocument(trackedId))
                    break;
                if (batch.isFull())
                    break;
            }
            try {
                // Errors are logged, not rethrown, so updates and adds still run this pass.
                search.removeFromIndex(context, batch);
            } catch (AuthenticationException|SearchEngineIndexModificationException e) {
                Debug.logError(e, "Batch remove failed");
            }
        }
        
        private final void processUpdates() throws SearchEngineDocumentTrackerModificationException {
            Iterator<TrackedDocumentId> needsUpdate = tracker.getTrackedIds(DocumentStatus.NEEDS_UPDATE, MAX_CANDIDATE_DOCUMENTS_PER_BATCH).iterator();
            // The metadata-update batch is created here and shared by both steps. Metadata-only
            // documents found among NEEDS_UPDATE candidates travel in the same batch as
            // NEEDS_METADATA_UPDATE documents.
            BatchForMetadataUpdate metadataUpdateBatch = BatchForMetadataUpdate.createInstance(batches, engine.getSearchConfig());
            processContentUpdates(needsUpdate, metadataUpdateBatch);
            processMetadataUpdates(metadataUpdateBatch);
        }
        
        private final void processContentUpdates(Iterator<TrackedDocumentId> needsUpdate, BatchForMetadataUpdate metadataUpdateBatch) throws SearchEngineDocumentTrackerModificationException {
            if (!needsUpdate.hasNext())
                return;
            onBeforeStartNewBatch("update");
            SearchConfig config = engine.getSearchConfig();
            BatchForUpdate updateBatch = BatchForUpdate.createInstance(batches, config);
            Set<TrackedDocumentId> otherMetadataOnly = new LinkedHashSet<>();
            while (needsUpdate.hasNext()) {
                TrackedDocumentId trackedId = needsUpdate.next();
                Debug.extsearch.println("considering ", trackedId, " for update");
                // On failure tryToGetDocument has already recorded ERROR_UPDATE or a not-permitted
                // state, so the candidate is simply skipped.
                Document document = tryToGetDocument(trackedId, DocumentStatus.ERROR_UPDATE);
                if (document == null) {
                    Debug.extsearch.println("document load failed for ", trackedId);
                    continue;
                }
                // The result picks the batch: excluded documents are added to neither batch,
                // metadata-only ones go to the shared metadata batch, and every other status goes
                // to the content batch.
                SearchEngine.DocumentIndexEligibilityTestResult result = engine.getAndApplyIndexExclusionStatus(document, tracker);
                boolean lastAddFailed = false;
                switch (result.getStatus()) {
                case EXCLUDE:
                    Debug.extsearch.println(trackedId, " excluded: ", result);
                    break;
                case INCLUDE_METADATA_ONLY:
                    if (!metadataUpdateBatch.addDocument(document, trackedId))
                        otherMetadataOnly.add(trackedId);
                    break;
                default:
                    // The third argument passes config.isDocumentIndexedSeparately for this
                    // document on to the update batch.
                    if (!updateBatch.addDocument(document, trackedId, config.isDocumentIndexedSeparately(document)))
                        lastAddFailed = true;
                    break;
                }
                // Only a refused content add ends the loop; the refused and remaining IDs stay
                // NEEDS_UPDATE for a later pass.
                if (lastAddFailed)
                    break;
                // A full content batch stops the loop even if metadata-only candidates remain.
                if (updateBatch.isFull())
                    break;
            }
            if (!otherMetadataOnly.isEmpty())
                tracker.setStatus(otherMetadataOnly, DocumentStatus.NEEDS_METADATA_UPDATE); 
            // The batch can be empty when every candidate failed to load, was excluded, or was
            // metadata-only.
            if (updateBatch.isEmpty())
                Debug.extsearch.println("created an empty batch for update");
            else {
                try {
                    search.updateInIndex(context, updateBatch);
                } catch (AuthenticationException|SearchEngineIndexModificationException e) {
                    Debug.logError(e, "Batch update failed");
                }
            }
        }
        
        /**
         * Runs even when there were no NEEDS_UPDATE candidates, because the shared batch may
         * already hold documents or may be filled from NEEDS_METADATA_UPDATE. This query runs
         * after processContentUpdates re-marked refused IDs, so they can be picked up here within
         * the 2000 limit.
         */
        private final void processMetadataUpdates(BatchForMetadataUpdate metadataUpdateBatch) throws SearchEngineDocumentTrackerModificationException {
            onBeforeStartNewBatch("metadata update");
            // If the content step already filled the shared batch, no further IDs are queried, but
            // the batch is still sent below.
            if (!metadataUpdateBatch.isFull()) {
                final Iterable<TrackedDocumentId> needsMetadataUpdate = tracker.getTrackedIds(DocumentStatus.NEEDS_METADATA_UPDATE, MAX_CANDIDATE_DOCUMENTS_PER_BATCH);
                for (TrackedDocumentId trackedId : needsMetadataUpdate) {
                    Debug.extsearch.println("considering ", trackedId, " for metadata update");
                    Document document = tryToGetDocument(trackedId, DocumentStatus.ERROR_METADATA_UPDATE);
                    if (document == null) {
                        Debug.extsearch.println("document load failed for ", trackedId);
                        continue;
                    }
                    SearchEngine.DocumentIndexEligibilityTestResult result = engine.getAndApplyIndexExclusionStatus(document, tracker);
                    boolean lastAddFailed = false;
                    switch (result.getStatus()) {
                    case EXCLUDE:
                        Debug.extsearch.println(trackedId, " excluded: ", result);
                        break;
                    // Every non-excluded result goes to the metadata batch, including results that
                    // would get full indexing in the content step.
                    default:
                        // A refusal ends the loop; the refused and remaining IDs keep
                        // NEEDS_METADATA_UPDATE for a later pass.
                        if (!metadataUpdateBatch.addDocument(document, trackedId))
                            lastAddFailed = true;
                        break;
                    }
                    if (lastAddFailed)
                        break;
                    if (metadataUpdateBatch.isFull())
                        break;
                }
            }
            if (metadataUpdateBatch.isEmpty())
                Debug.extsearch.println("created an empty batch for metadata add");
            else {
                try {
                    search.updateMetadataInIndex(context, metadataUpdateBatch);
                } catch (AuthenticationException|SearchEngineIndexModificationException e) {
                    Debug.logError(e, "Batch metadata update failed");
                }
            }
        }
        
        /**
         * Mirrors processUpdates, using NEEDS_INDEX, NEEDS_METADATA_INDEX and the add batch types.
         */
        private final void processAdds() throws SearchEngineDocumentTrackerModificationException {
            Iterator<TrackedDocumentId> needsIndex = tracker.getTrackedIds(DocumentStatus.NEEDS_INDEX, MAX_CANDIDATE_DOCUMENTS_PER_BATCH).iterator();
            // Shared between content adds and metadata adds, so metadata-only documents among
            // NEEDS_INDEX candidates share one batch with NEEDS_METADATA_INDEX documents.
            BatchForMetadataAdd metadataAddBatch = BatchForMetadataAdd.createInstance(batches, engine.getSearchConfig());
            processContentAdds(needsIndex, metadataAddBatch);
            processMetadataAdds(metadataAddBatch);
        }
        
        private final void processContentAdds(Iterator<TrackedDocumentId> needsIndex, BatchForMetadataAdd metadataAddBatch) throws SearchEngineDocumentTrackerModificationException {
            if (!needsIndex.hasNext())
                return;
            onBeforeStartNewBatch("add");
            SearchConfig config = engine.getSearchConfig();
            BatchForAdd batch = BatchForAdd.createInstance(batches, config);
            Set<TrackedDocumentId> includeMetadataIds = new LinkedHashSet<>();
            while (needsIndex.hasNext()) {
                TrackedDocumentId trackedId = needsIndex.next();
                Debug.extsearch.println("considering ", trackedId, " for add");
                // ERROR_INDEX is recorded for unexpected load failures in this phase.
                Document document = tryToGetDocument(trackedId, DocumentStatus.ERROR_INDEX);
                if (document == null) {
                    Debug.extsearch.println("document load failed for ", trackedId);
                    continue;
                }
                SearchEngine.DocumentIndexEligibilityTestResult result = engine.getAndApplyIndexExclusionStatus(document, tracker);
                boolean lastAddFailed = false;
                switch (result.getStatus()) {
                case EXCLUDE:
                    Debug.extsearch.println(trackedId, " excluded: ", result);
                    break;
                case INCLUDE_METADATA_ONLY:
                    if (!metadataAddBatch.addDocument(document, trackedId))
                        includeMetadataIds.add(trackedId);
                    break;
                default:
                    if (!batch.addDocument(document, trackedId, config.isDocumentIndexedSeparately(document)))
                        lastAddFailed = true;
                    break;
                }
                // Only a refused content add ends the loop; the refused and remaining IDs keep
                // NEEDS_INDEX.
                if (lastAddFailed)
                    break;
                if (batch.isFull())
                    break;
            }
            if (!includeMetadataIds.isEmpty()) {
                // Runs before the content batch is sent, so the status change stands even if
                // addToIndex fails.
                tracker.setStatus(includeMetadataIds, DocumentStatus.NEEDS_METADATA_INDEX);
                includeMetadataIds.clear();
            }
            if (batch.isEmpty())
                Debug.extsearch.println("created an empty batch for add");
            else {
                try {
                    search.addToIndex(context, batch);
                } catch (AuthenticationException|SearchEngineIndexModificationException e) {
                    Debug.logError(e, "Batch add failed");
                }
            }
        }
        
        /**
         * Runs even when no NEEDS_INDEX candidates existed. The query runs after
         * processContentAdds, so IDs it just re-marked are eligible here.
         */
        private final void processMetadataAdds(BatchForMetadataAdd metadataAddBatch) throws SearchEngineDocumentTrackerModificationException {
            onBeforeStartNewBatch("metadata add");
            // Skips the query when the content step filled the batch; the collected documents are
            // still sent.
            if (!metadataAddBatch.isFull()) {
                final Iterable<TrackedDocumentId> needsMetadataIndex = tracker.getTrackedIds(DocumentStatus.NEEDS_METADATA_INDEX, MAX_CANDIDATE_DOCUMENTS_PER_BATCH);
                for (TrackedDocumentId trackedId : needsMetadataIndex) {
                    Debug.extsearch.println("considering ", trackedId, " for metadata add");
                    Document document = tryToGetDocument(trackedId, DocumentStatus.ERROR_METADATA_INDEX);
                    if (document == null) {
                        Debug.extsearch.println("document load failed for ", trackedId);
                        continue;
                    }
                    SearchEngine.DocumentIndexEligibilityTestResult result = engine.getAndApplyIndexExclusionStatus(document, tracker);
                    boolean lastAddFailed = false;
                    switch (result.getStatus()) {
                    case EXCLUDE:
                        Debug.extsearch.println(trackedId, " excluded: ", result);
                        break;
                    default:
                        // A refusal ends the loop, leaving the refused and remaining IDs at
                        // NEEDS_METADATA_INDEX.
                        if (!metadataAddBatch.addDocument(document, trackedId))
                            lastAddFailed = true;
                        break;
                    }
                    if (lastAddFailed)
                        break;
                    if (metadataAddBatch.isFull())
                        break;
                }
            }
            if (metadataAddBatch.isEmpty())
                Debug.extsearch.println("created an empty batch for metadata add");
            else {
                try {
                    search.addMetadataToIndex(context, metadataAddBatch);
                } catch (AuthenticationException|SearchEngineIndexModificationException e) {
                    Debug.logError(e, "Batch metadata add failed");
                }
            }
        }
        
        private final void processPendingVerify() throws SearchEngineDocumentTrackerModificationException {
            // Don't process PENDING_VERIFY documents while a tracker operation is running
            DocumentTrackerOperations.State state = engine.getTrackerOperations(context).getCurrentState();
            // An operation counts as running only when a current state exists and carries a type;
            // a null state or null type lets verification proceed.
            if (state != null && state.getType() != null) {
                if(Debug.extsearch.enabled()) Debug.extsearch.println("Indexer not processing pending verifications while tracker operation is running: "+state.getStatusMessage());
                return;
            }
            // Up to 5000 IDs are copied into a HashSet before the hand-off, so their tracker order
            // is not kept.
            Iterator<TrackedDocumentId> pendingVerify = tracker.getTrackedIds(DocumentStatus.PENDING_VERIFY, 5000).iterator();
            if (!pendingVerify.hasNext())
                return;
            // Minimally defensive handling of unexpected errors
            try {
                // The method reference supplies the engine's full list of searchable document IDs,
                // fetched only if processPendingVerify invokes it.
                DocumentTrackerOperationView.processPendingVerify(context, tracker, Sets.newHashSet(pendingVerify), DocumentTrackerOperations.LOG_ONLY_OPERATION_EVENTS, this::getAllSearchableDocumentIds, false);
            } catch (RuntimeException e) {
                // Runtime failures, including those wrapped by getAllSearchableDocumentIds, are
                // logged so the pass ends normally. Checked tracker exceptions declared by this
                // method still propagate.
                Debug.logWarning(Debug.extsearch, e, "Unexpected failure attempting to process documents pending verification");
            }
        }
        /**
         * Wraps checked exceptions in the unchecked TractionRuntimeException so this method can
         * serve as a supplier without a throws clause.
         */
        private final Iterator<TrackedDocumentId> getAllSearchableDocumentIds() {
            try {
                return engine.getSearchConnector().getAllSearchableDocuments(context, DocumentTrackerOperations.LOG_ONLY_OPERATION_EVENTS);
            } catch (Exception e) {
                throw new TractionRuntimeException(e);
            }
        }
        
        /**
         * Returns null on any load failure after recording why on the tracker. Each caller passes
         * its own error status: ERROR_UPDATE, ERROR_METADATA_UPDATE, ERROR_INDEX or
         * ERROR_METADATA_INDEX.
         */
        private final Document tryToGetDocument(TrackedDocumentId trackedId, DocumentStatus unexpectedErrorStatus) throws SearchEngineDocumentTrackerModificationException {
            try {
                return context.getJournal().getDocument(trackedId.getId(), indexerJreq);
            } catch (AuthenticationException e) {
                Debug.logWarning(e, "Search indexer user is not allowed to read " + trackedId);
                // A permission failure is recorded as not permitted, with the localized message
                // plus the exception text in parentheses.
                tracker.setNotPermitted(trackedId, i18n.core("extsearch_admin_error_message_indexer_user_needs_permission") + " (" + e.getMessage() + ")");
            } catch (Exception e) {
                Debug.logError(e, "Unexpected exception attempting to load " + trackedId);
                // Any other failure sets the caller's error status with the exception class name
                // and message, for example "java.io.IOException: " followed by its message.
                tracker.setStatus(trackedId, unexpectedErrorStatus, e.getClass().getName() + ": " + e.getMessage());
            }
            return null;
        }
        
        private final void onBeforeStartNewBatch(String operation) throws ConfigurationException {
            Debug.extsearch.println("[", engine.getName(), "] ", getClass().getName(), " setting up a new batch for ", operation, ".");
        }
        
        private final void debug() {
            if (Debug.extsearch.enabled()) {
                tracker.debug();
                batches.debug();
            }
        }
    }
    
    
    
    //
    // Filters
    //
    
    private static final Predicate<SearchEngine> READY_TO_INDEX = new Predicate<SearchEngine>() {
        
        @Override
        public final String toString() {
            return "Ready to index";
        }
        @Override
        public final boolean test(SearchEngine engine) {
            // Only engines that should update their index
            if (!SearchConfig.SHOULD_UPDATE_INDEX_ENGINES_ONLY.test(engine))
                return false;
            // Is the engine ready to modify its index?
            if (!engine.checkReadyToModifyIndexQ())
                return false;
            // The busy check also creates the engine's manager if it is missing, so any engine
            // that got this far has an entry in engine2manager.
            if (getIndexerTaskManager(engine.getName()).isBusy()) {
                Debug.extsearch.println("Search indexer ", engine.getName()+" is already enqueued or running.");
                return false;
            }
            // All signals are Go
            if (engine.checkShouldRunIndexerQ())
                return true;
            return false;
        }
    };
    
    /**
     * Selects entries by every author, with no custom author set, restricted to the normal, proxy
     * and template entry types.
     */
    private static final JournalRequest.FilterProvider INDEXING_REQUEST_FILTER_PROVIDER = new JournalRequest.FilterProvider() {

        @Override
        public final String toString() {
            return "Indexing request filter provider";
        }
        @Override
        public final JournalRequest.AuthorFilterType getAuthorFilterType() {
            return JournalRequest.AuthorFilterType.EVERYONE;
        }
        @Override
        public final Set<? extends User> getCustomAuthors() {
            return null;
        }
        @Override
        public final Set<String> getEntryTypes() {
            return ImmutableSet.of("normal", "proxy", "template");
        }
    };
    
    /**
     * Builds a new request on each call from a clean journal request, set to stacked format, the
     * engine's index content renderer, volume 'n', draft preview mode and the indexing filters.
     * Each NextBatchIndexer builds its own request.
     */
    public static final JournalRequest getJournalRequestForIndexing(Context context, SearchEngine engine) {
        JournalRequest jreq = context.createCleanJournalRequest();
        jreq.setEntryFormat(new StackedEntryFormat());
        jreq.setRenderer(engine.getIndexContentRenderer());
        jreq.setVolume('n');
        jreq.setDraftPreviewMode(true);
        jreq.setFilters(INDEXING_REQUEST_FILTER_PROVIDER);
        return jreq;
    }
    
    
    
    //
    // View
    //
    
    public SearchIndexer(ViewAssembly assembly) {
        super(assembly);
    }
    
    @Override
    protected final void process(SearchEngine engine) {
        // Only enqueues; indexing happens later in the request task. The runIfReady
        // compare-and-set covers the gap between the filter's busy check and this call.
        getIndexerTaskManager(engine.getName()).runIfReady(context);
    }

    @Override
    protected final Predicate<? super SearchEngine> getFilter() {
        // process is called only for engines that pass this filter.
        return READY_TO_INDEX;
    }

}
