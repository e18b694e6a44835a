/*
 * Keeps a registry, one per search engine name, of the batches of document changes that are
 * currently pending. The batches are split into five kinds (add, metadata add, update, metadata
 * update and remove), and each kind is held in its own synchronized Data map keyed by batch id.
 * Callers register a batch with track, which marks it pending on the DocumentTracker, and later
 * untrack it, which marks it completed or failed. An untrack that arrives before its track is
 * remembered, so the later track marks that batch as an error rather than pending. The conversion
 * methods move a batch from one kind to another without any tracker calls. CapacityState, obtained
 * per thread through getState, compares the pending totals with the engine's SearchConfig limits
 * to decide whether more work may be queued.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class BatchManager {

   /**
    * One manager per engine name; entries are created on first request and nothing in this class
    * ever removes them.
    */
   private static final ConcurrentMap<String, BatchManager> name2manager = new ConcurrentHashMap<>();
   
   /**
    * The server admin check on the context's security manager runs before the lookup; the
    * package-private getInstanceAllowed overloads skip that check.
    */
   public static final BatchManager getInstance(Context context, SearchEngine engine) throws AuthenticationException {
      Objects.requireNonNull(context, "Context");
      context.getSecurityManager().checkServerAdminX();
      return getInstanceAllowed(engine);
   }
   
   static final BatchManager getInstanceAllowed(SearchEngine engine) {
      Objects.requireNonNull(engine, "SearchEngine");
      return getInstanceAllowed(engine.getName());
   }
   
   /**
    * computeIfAbsent makes creation atomic, so concurrent first calls with the same name share one
    * instance; names are compared as exact strings.
    */
   static final BatchManager getInstanceAllowed(String engineName) {
      StringUtil.checkNotBlankX(engineName, "search engine name");
      return name2manager.computeIfAbsent(engineName, BatchManager::new);
   }
   
   /**
    * Inner class: its pending totals come from the enclosing manager, while its limits come from
    * the engine's SearchConfig, which is fetched again on every call.
    */
   public final class CapacityState {

      private final SearchEngine engine;
      
      private CapacityState(SearchEngine engine) {
         this.engine = engine;
      }
      
      /**
       * Example: with batchMaxPendingDocuments 1000 and 950 pending the result is 50; with 200
       * pending, the 800 left is capped to batchMaxDocuments, say 100. If more than the limit is
       * already pending the result is negative, which tooMuchPending treats the same as zero.
       */
      public final int getAllowedDocumentCount() {
         SearchConfig config = engine.getSearchConfig();
         // remaining pending capacity, capped at the per-batch maximum
         int ret = config.batchMaxPendingDocuments - getPendingDocuments();
         if (ret > config.batchMaxDocuments) {
            ret = config.batchMaxDocuments;
         }
         return ret;
      }
      
      /**
       * Same rule measured in bytes: with batchMaxPendingBytes 10,000,000 and 9,000,000 pending
       * the result is 1,000,000, unless batchMaxBytes is smaller.
       */
      public final long getAllowedByteCount() {
         SearchConfig config = engine.getSearchConfig();
         long ret = config.batchMaxPendingBytes - getPendingBytes();
         if (ret > config.batchMaxBytes) {
            ret = config.batchMaxBytes;
         }
         return ret;
      }
      
      /**
       * Checks stop at the first exhausted limit, in the order batch count, documents, bytes, so
       * only that reason is logged. The batch count comes from getPendingBatchCount, which leaves
       * out metadata batches, while the document and byte totals include all five kinds.
       */
      public final boolean tooMuchPending() {
         int pendingBatchCount = getPendingBatchCount();
         if (pendingBatchCount >= engine.getSearchConfig().batchMaxPending) {
            Debug.extsearch.println("[", engineName, "] ", "Too many batches pending (", pendingBatchCount, ")");
            return true;
         }
         int allowedDocCount = getAllowedDocumentCount();
         if (allowedDocCount <= 0) {
            Debug.extsearch.println("[", engineName, "] ", "Too many documents pending.");
            return true;
         }
         long allowedByteCount = getAllowedByteCount();
         if (allowedByteCount <= 0L) {
            Debug.extsearch.println("[", engineName, "] ", "Too many bytes pending.");
            return true;
         }
         return false;
      }
   }
   
   /**
    * Holds one kind of batch. id2batch is the tracked set, and untrackedBeforeTracked records ids
    * whose untrack came before their track. Both are guarded by this object's monitor, and tracker
    * callbacks are made after the lock is released.
    */
   private static final class Data<B extends Batch> {
      
      private final Map<String, B> id2batch = new HashMap<>();
      private final Set<String> untrackedBeforeTracked = new HashSet<>();
      
      /**
       * A null id returns null without taking the lock.
       */
      public final B get(String id) {
         if (id == null) {
            return null;
         }
         synchronized(this) {
            return id2batch.get(id);
         }
      }
      
      /**
       * Returns a copy, so callers can iterate without holding the lock and see none of the later
       * changes.
       */
      public final synchronized List<B> getAll() {
         return new ArrayList<>(id2batch.values());
      }
      
      public final synchronized int size() {
         return id2batch.size();
      }
      
      /**
       * Drops the tracked batches and the blacklist entries without any tracker callbacks, so
       * batches cleared here are neither completed nor failed by this class.
       */
      public final synchronized void clear() {
         id2batch.clear();
         untrackedBeforeTracked.clear();
      }
      
      /**
       * A null batch is ignored. If an earlier remove blacklisted the id, that entry is consumed
       * and the batch is failed with "Blacklisted document." and not stored. Otherwise the batch
       * is stored, replacing any batch with the same id, and marked pending.
       */
      public final void add(B batch, DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
         if (batch == null) {
            return;
         }
         boolean untracked = false;
         synchronized(this) {
            if (untrackedBeforeTracked.remove(batch.getId())) {
               untracked = true;
            } else {
               id2batch.put(batch.getId(), batch);
            }
         }
         if (untracked) {
            Debug.extsearch.println("** removed blacklist ", batch.getId());
            batch.setError(tracker, "Blacklisted document.");
         } else {
            Debug.extsearch.println("Pending: ", batch);
            batch.setPending(tracker);
         }
      }
      
      /**
       * The batch must not be null, and removal is by id. Only when the id was tracked does this
       * report completion (null message) or failure (non-null message) on the passed batch and
       * return true. Otherwise it blacklists the id, makes no tracker call and returns false.
       * Example: an untrack of id X before track(X) returns false, and the later track(X) then
       * fails X.
       */
      public final boolean remove(B batch, DocumentTracker tracker, String errorDetailMessage) throws SearchEngineDocumentTrackerModificationException {
         final String batchId = batch.getId();
         boolean untracked;
         synchronized(this) {
            B removed = id2batch.remove(batchId);
            if (removed == null) {
               // blacklist until the batch gets tracked
               untrackedBeforeTracked.add(batchId);
               untracked = true;
            } else {
               untracked = false;
            }
         }
         if (untracked) {
            Debug.extsearch.println("** added blacklist ", batchId);
            return false;
         } else {
            if (errorDetailMessage == null) {
               Debug.extsearch.println("Complete: ", batch);
               batch.setCompleted(tracker);
            } else {
               Debug.extsearch.println("Failed: ", batch);
               batch.setError(tracker, errorDetailMessage);
            }
            return true;
         }
      }
      
      /**
       * Unlike remove, this never blacklists and never calls the tracker, and it also discards any
       * blacklist entry for the id. It returns true only when a tracked batch was removed, and the
       * conversion methods use that result to decide whether to track the replacement.
       */
      public final boolean forceRemove(String id) {
         if (id == null) {
            return false;
         } else {
            final boolean removed;
            synchronized(this) {
               untrackedBeforeTracked.remove(id);
               if (id2batch.remove(id) == null) {
                  removed = false;
               } else {
                  removed = true;
               }
            }
            return removed;
         }
      }
      
      /**
       * Stores the batch without consulting the blacklist or marking it pending.
       */
      public final synchronized void forceTrack(B batch) {
         id2batch.put(batch.getId(), batch);
      }
   }
   
   private final String engineName;
   /**
    * Each thread builds its own CapacityState on its first getState call. If the engine lookup
    * throws, no value is stored, so the lookup runs again on that thread's next call.
    */
   private final ThreadLocal<CapacityState> state = ThreadLocal.withInitial(this::createState);

   private final Data<BatchForAdd> addBatches = new Data<>();
   private final Data<BatchForMetadataAdd> metadataAddBatches = new Data<>();
   private final Data<BatchForUpdate> updateBatches = new Data<>();
   private final Data<BatchForMetadataUpdate> metadataUpdateBatches = new Data<>();
   private final Data<BatchForRemove> removeBatches = new Data<>();
   
   /**
    * An instance built directly with this constructor is not in the registry, so it shares no
    * pending state with the instances returned by getInstance.
    */
   public BatchManager(String engineName) {
      this.engineName = engineName;
   }
   
   /**
    * Logs each pending batch only when extsearch debugging is enabled. Any exception raised while
    * printing is logged and swallowed, not propagated to the caller.
    */
   public final void debug() {
      if (Debug.extsearch.enabled()) {
         try {
            for (Batch batch : getAllBatches()) {
               Debug.extsearch.println("  ", batch);
            }
         } catch (Exception e) {
            Debug.logError(e, "Unexpected error printing diagnostic information for BatchManager");
         }
      }
   }
   
   /* track */
   public final void track(BatchForAdd batch, DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      // The overload is chosen by the batch's static type, so each kind lands only in its own
      // Data, and the same id can be tracked separately in several kinds.
      addBatches.add(batch, tracker);
   }
   public final void track(BatchForMetadataAdd batch, DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      metadataAddBatches.add(batch, tracker);
   }
   public final void track(BatchForUpdate batch, DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      updateBatches.add(batch, tracker);
   }
   public final void track(BatchForMetadataUpdate batch, DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      metadataUpdateBatches.add(batch, tracker);
   }
   public final void track(BatchForRemove batch, DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      removeBatches.add(batch, tracker);
   }
   
   /**
    * Order is add, metadata add, update, metadata update, remove. Each kind is copied under its
    * own lock in turn, so the result is not one atomic snapshot across all kinds.
    */
   public final List<Batch> getAllBatches() {
      ArrayList<Batch> all = new ArrayList<>();
      all.addAll(addBatches.getAll());
      all.addAll(metadataAddBatches.getAll());
      all.addAll(updateBatches.getAll());
      all.addAll(metadataUpdateBatches.getAll());
      all.addAll(removeBatches.getAll());
      return all;
   }
   
   /* get batches */
   public final List<BatchForAdd> getBatchesForAdd() {
      return addBatches.getAll();
   }
   public final List<BatchForMetadataAdd> getBatchesForMetadataAdd() {
      return metadataAddBatches.getAll();
   }
   public final List<BatchForMetadataUpdate> getBatchesForMetadataUpdate() {
      return metadataUpdateBatches.getAll();
   }
   public final List<BatchForUpdate> getBatchesForUpdate() {
      return updateBatches.getAll();
   }
   public final List<BatchForRemove> getBatchesForRemove() {
      return removeBatches.getAll();
   }
   
   /**
    * Clears every kind, each under its own lock, without tracker callbacks.
    */
   public final void clear() {
      addBatches.clear();
      metadataAddBatches.clear();
      updateBatches.clear();
      metadataUpdateBatches.clear();
      removeBatches.clear();
   }
   
   /* get batch by document ID */
   public final BatchForAdd getBatchForAdd(String id) {
      // Each lookup searches only its own kind; a null id returns null.
      return addBatches.get(id);
   }
   public final BatchForMetadataAdd getBatchForMetadataAdd(String id) {
      return metadataAddBatches.get(id);
   }
   public final BatchForUpdate getBatchForUpdate(String id) {
      return updateBatches.get(id);
   }
   public final BatchForMetadataUpdate getBatchForMetadataUpdate(String id) {
      return metadataUpdateBatches.get(id);
   }
   public final BatchForRemove getBatchForRemove(String id) {
      return removeBatches.get(id);
   }
    
   /* conversion */
   public final BatchForAdd convertToBatchForAdd(BatchForUpdate batch) {
      // Conversion pattern: forceRemove the source id, build the converted batch, and track it in
      // the target kind only if the source had been tracked. The converted batch is returned
      // either way, and no tracker callbacks are made.
      final String id = batch.getId();
      boolean removed = updateBatches.forceRemove(id);
      BatchForAdd converted = BatchForAdd.createConvertedInstance(batch);
      if (removed) {
         addBatches.forceTrack(converted);
      }
      return converted;
   }
   public final BatchForAdd convertToBatchForAdd(SearchConfig config, BatchForMetadataUpdate batch) {
      final String id = batch.getId();
      boolean removed = metadataUpdateBatches.forceRemove(id);
      // This variant also passes this manager and the config to the factory.
      BatchForAdd converted = BatchForAdd.createConvertedInstance(this, config, batch);
      if (removed) {
         addBatches.forceTrack(converted);
      }
      return converted;
   }
   public final BatchForMetadataAdd convertToBatchForMetadataAdd(BatchForMetadataUpdate batch) {
      final String id = batch.getId();
      boolean removed = metadataUpdateBatches.forceRemove(id);
      BatchForMetadataAdd converted = BatchForMetadataAdd.createConvertedInstance(batch);
      if (removed) {
         metadataAddBatches.forceTrack(converted);
      }
      return converted;
   }
   
   /* untrack, complete */
   public final boolean untrack(BatchForAdd batch, DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      // A null message means completion. The result is false when the batch was not tracked, and
      // in that case its id is blacklisted so the next track of that id fails.
      return addBatches.remove(batch, tracker, null);
   }
   public final boolean untrack(BatchForMetadataAdd batch, DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      return metadataAddBatches.remove(batch, tracker, null);
   }
   public final boolean untrack(BatchForUpdate batch, DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      return updateBatches.remove(batch, tracker, null);
   }
   public final boolean untrack(BatchForMetadataUpdate batch, DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      return metadataUpdateBatches.remove(batch, tracker, null);
   }
   public final boolean untrack(BatchForRemove batch, DocumentTracker tracker) throws SearchEngineDocumentTrackerModificationException {
      return removeBatches.remove(batch, tracker, null);
   }
   /* untrack, error */
   public final boolean untrack(BatchForAdd batch, DocumentTracker tracker, String errorDetailMessage) throws SearchEngineDocumentTrackerModificationException {
      // A non-null message fails the batch with that text, but only if the batch was tracked.
      return addBatches.remove(batch, tracker, errorDetailMessage);
   }
   public final boolean untrack(BatchForMetadataAdd batch, DocumentTracker tracker, String errorDetailMessage) throws SearchEngineDocumentTrackerModificationException {
      return metadataAddBatches.remove(batch, tracker, errorDetailMessage);
   }
   public final boolean untrack(BatchForUpdate batch, DocumentTracker tracker, String errorDetailMessage) throws SearchEngineDocumentTrackerModificationException {
      return updateBatches.remove(batch, tracker, errorDetailMessage);
   }
   public final boolean untrack(BatchForMetadataUpdate batch, DocumentTracker tracker, String errorDetailMessage) throws SearchEngineDocumentTrackerModificationException {
      return metadataUpdateBatches.remove(batch, tracker, errorDetailMessage);
   }
   public final boolean untrack(BatchForRemove batch, DocumentTracker tracker, String errorDetailMessage) throws SearchEngineDocumentTrackerModificationException {
      return removeBatches.remove(batch, tracker, errorDetailMessage);
   }
   
   /**
    * Counts only the add, update and remove kinds; metadata add and metadata update batches are
    * not included.
    */
   public final int getPendingBatchCount() {
      return addBatches.size() + updateBatches.size() + removeBatches.size();
   }
   
   /**
    * Sums document counts over a fresh getAllBatches copy, so the total covers all five kinds and
    * is recomputed on every call.
    */
   public final int getPendingDocuments() {
      int ret = 0;
      for (Batch batch : getAllBatches()) {
         ret += batch.getDocumentCount();
      }
      return ret;
   }
   
   /**
    * Same approach for bytes, summed in a long.
    */
   public final long getPendingBytes() {
      long ret = 0;
      for (Batch batch : getAllBatches()) {
         ret += batch.getByteSize();
      }
      return ret;
   }
   
   /**
    * First call on a thread triggers createState for that thread.
    */
   public final CapacityState getState() {
      return state.get();
   }
   
   /**
    * Resolves the engine by this manager's name through the server's search factory; a missing
    * engine throws ConfigurationException, so no state is ever built with a null engine.
    */
   private final CapacityState createState() {
      SearchEngine engine = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
      if (engine == null) {
         throw new ConfigurationException("Failed to find configured search engine '" + engineName + "'.");
      } else {
         return new CapacityState(engine);
      }
   }
}
