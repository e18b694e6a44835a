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

/**
 * Manages a set of pending search server requests. A request is usually a batch of documents (for addition).
 * Instances of this object are maintained internally by search and index engines. It is also is a container
 * for pending requests of various types that are accessible (for test and debugging purposes) but otherwise
 * is not publicly modifiable.
 * 
 * In general, a request is created, set as pending, and then sent to an engine where it is managed until it
 * is either completed successfully or failed -- at which point the request is removed.
 */
public final class BatchManager
{
	/**
	 * One manager per engine name, shared across threads and engine instances; entries are created
	 * on first request and never removed from this map.
	 */
	private static final ConcurrentMap<String,BatchManager> name2manager = new ConcurrentHashMap<>();
	
	/**
	 * Returns a batch manager instance for use with the identified search engine.
	 * @param ctx The context instance for the current thread.
	 * @param engine The engine instance.
	 * @return A manager instance.
	 * @throws AuthenticationException if the user in the context does not have administrative privileges.
	 */
	public static final BatchManager getInstance(Context ctx, SearchEngine<?,?> engine) throws AuthenticationException
	{
		Objects.requireNonNull(ctx, "Context");
		// The admin check runs before any lookup, so an unprivileged caller never gets or creates
		// a manager.
		ctx.getSecurityManager().checkServerAdminX();
		return getInstanceAllowed(engine);
	}
	
	/**
	 * Returns a batch manager instance. Bypasses security checks, for internal use only.
	 */
	static final BatchManager getInstanceAllowed(SearchEngine<?,?> engine)
	{
		Objects.requireNonNull(engine, "SearchEngine");
		return getInstanceAllowed(engine.getName());
	}
	
	/**
	 * Returns a batch manager instance. Bypasses security checks, for internal use only.
	 */
	static final BatchManager getInstanceAllowed(String engineName)
	{
		StringUtil.checkNotBlankX(engineName, "search engine name");
		// computeIfAbsent makes creation atomic, so two threads asking for the same name always
		// get the same instance and its pending state is never split.
		return name2manager.computeIfAbsent(engineName, BatchManager::new);
	}
	
	/**
	 * A snapshot of the available capacity to add documents to the engine for indexing. If more than
	 * any are reached, then calls to add should choose to fail.
	 */
	public final class CapacityState
	{
		private final SearchEngine<?,?> engine;
		
		private CapacityState(SearchEngine<?,?> engine)
		{
			this.engine = engine;
		}
		
		/**
		 * @return The number of documents that can currently be added.
		 */
		public final int getAllowedDocumentCount()
		{
			SearchConfig config = engine.getSearchConfig();
			// Headroom against the pending-document limit, capped at the per-batch limit. For
			// example, max pending 1000 with 900 pending gives 100, then capped to a batch max of
			// 50. It goes zero or negative once pending reaches the limit.
			int ret = config.batchMaxPendingDocuments - BatchManager.this.getPendingDocuments();
			if (ret > config.batchMaxDocuments)
			{
				ret = config.batchMaxDocuments;
			}
			return ret;
		}
		
		/**
		 * @return The number of bytes of text extracted that can currently be added.
		 */
		public final long getAllowedByteCount()
		{
			SearchConfig config = engine.getSearchConfig();
			// Same rule as the document count, for extracted text bytes. For example, max pending
			// 10,000,000 with 9,000,000 pending gives 1,000,000, capped to the per-batch byte
			// limit.
			long ret = config.batchMaxPendingBytes - BatchManager.this.getPendingBytes();
			if (ret > config.batchMaxBytes)
			{
				ret = config.batchMaxBytes;
			}
			return ret;
		}
		
		/**
		 * @return True if limits on pending state have been exceeded.
		 */
		public final boolean tooMuchPending()
		{
			int pendingBatchCount = BatchManager.this.getPendingBatchCount();
			// The batch count here comes from getPendingBatchCount, which counts only add, update
			// and remove batches, so metadata batches never trip this limit.
			if (pendingBatchCount >= engine.getSearchConfig().batchMaxPending)
			{
				Debug.extsearch.println("[", engineName, "] ", "Too many batches pending (", pendingBatchCount, ")");
				return true;
			}
			// Documents and bytes are summed over all five batch kinds, metadata included, so
			// these two limits do see metadata batches.
			int allowedDocCount = getAllowedDocumentCount();
			if (allowedDocCount <= 0)
			{
				Debug.extsearch.println("[", engineName, "] ", "Too many documents pending.");
				return true;
			}
			long allowedByteCount = getAllowedByteCount();
			if (allowedByteCount <= 0)
			{
				Debug.extsearch.println("[", engineName, "] ", "Too many bytes pending.");
				return true;
			}
			return false;
		}
	}
	/**
	 * Pending batches of one kind, keyed by batch ID. A batch whose removal arrives before its add
	 * is remembered in untrackedBeforeTracked, so the late add is reported as an error instead of
	 * being tracked forever.
	 */
	private static final class Data<B extends Batch>
	{
		private final Map<String,B> id2batch =
				new HashMap<>();
		private final Set<String> untrackedBeforeTracked =
				new HashSet<>();

		public final B get(String id)
		{
			if (id == null)
			{
				return null;
			}
			// The map is guarded by this object's monitor; a null ID returns early without taking
			// the lock.
			synchronized (this)
			{
				return id2batch.get(id);
			}
		}
		
		public final synchronized List<B> getAll()
		{
			// Returns a copy, so callers can iterate without the lock while other threads add or
			// remove batches.
			return new ArrayList<>(this.id2batch.values());
		}

		public final synchronized int size()
		{
			return this.id2batch.size();
		}
		
		public final synchronized void clear()
		{
			this.id2batch.clear();
			this.untrackedBeforeTracked.clear();
		}
		
		public final void add(B batch, DocumentTracker tracker)
			throws SearchEngineDocumentTrackerModificationException
		{
			if (batch == null)
			{
				return;
			}
			
			final boolean untracked;
			synchronized (this)
			{
				// Matches a removal that arrived earlier. The marker is consumed, and the batch is
				// neither tracked nor marked pending.
				if (untrackedBeforeTracked.remove(batch.getId()))
				{
					untracked = true;
				}
				else
				{
					id2batch.put(batch.getId(), batch);
					untracked = false;
				}
			}
			if (untracked)
			{
				Debug.extsearch.println("** removed blacklist ", batch.getId());
				batch.setError(tracker, "Blacklisted document.");
				return;
			}
			Debug.extsearch.println("Pending: ", batch);
			batch.setPending(tracker);
		}
		
		public final boolean remove(B batch, DocumentTracker tracker, String errorDetailMessage)
			throws SearchEngineDocumentTrackerModificationException
		{
			final String batchId = batch.getId();
			final boolean untracked;
			synchronized (this)
			{
				// Nothing was tracked under this ID. The ID is recorded so that a later add for it
				// is rejected, and the tracker is left untouched.
				B removed = id2batch.remove(batchId);
				if (removed == null)
				{
					untrackedBeforeTracked.add(batchId);
					untracked = true;
				}
				else
				{
					untracked = false;
				}
			}
			if (untracked)
			{
				Debug.extsearch.println("** added blacklist ", batchId);
				// Remember that we may have gotten a request to remove the
				// batch and do NOT want to report that it has completed.
				return false;
			}
			// A null message means success; any non-null message, even an empty one, marks the
			// batch as failed.
			if (errorDetailMessage == null)
			{
				Debug.extsearch.println("Complete: ", batch);
				batch.setCompleted(tracker);
			}
			else
			{
				Debug.extsearch.println("Failed: ", batch);
				batch.setError(tracker, errorDetailMessage);
			}
			return true;
		}
		
		public final boolean forceRemove(String id)
		{
			if (id == null)
			{
				return false;
			}
			synchronized (this)
			{
				// Drops any early-removal marker too, so a converted batch tracked again under the
				// same ID is never rejected as blacklisted.
				untrackedBeforeTracked.remove(id);
				return id2batch.remove(id) != null;
			}
		}
		/**
		 * Tracks the batch without consulting untrackedBeforeTracked and without calling
		 * setPending on the tracker.
		 */
		public final synchronized void forceTrack(B batch)
		{
			this.id2batch.put(batch.getId(), batch);
		}
	}
	/**
	 * Each thread gets its own CapacityState, built lazily on that thread's first call. If the
	 * engine lookup throws there, the next call on that thread tries again.
	 */
	private final ThreadLocal<CapacityState> state =
			ThreadLocal.withInitial(this::createState);
	private final Data<BatchForAdd> addBatches =
			new Data<>();
	private final Data<BatchForMetadataAdd> metadataAddBatches =
			new Data<>();
	private final Data<BatchForUpdate> updateBatches =
			new Data<>();
	private final Data<BatchForMetadataUpdate> metadataUpdateBatches =
			new Data<>();
	private final Data<BatchForRemove> removeBatches =
			new Data<>();
	private final String engineName;

	public BatchManager(String engineName)
	{
		this.engineName = engineName;
	}
	
	/**
	 * Logs all pending batches when search debugging is enabled.
	 */
	public final void debug()
	{
		if (!Debug.extsearch.enabled())
		{
			// No logging on.
			return;
		}
		try
		{
			for (Batch batch : getAllBatches())
			{
				Debug.extsearch.println("  ", batch);
			}
		}
		catch (Exception ex)
		{
			Debug.logError(ex, "Unexpected error printing diagnostic information for BatchManager");
		}
	}
	
	/**
	 * Method for internal use only. Used to track, or add, a request.
	 */
	public final void track(BatchForAdd batch, DocumentTracker tracker)
		throws SearchEngineDocumentTrackerModificationException
	{
		addBatches.add(batch, tracker);
	}

	/**
	 * Method for internal use only. Used to track, or add, a request.
	 */
	public final void track(BatchForMetadataAdd batch, DocumentTracker tracker)
		throws SearchEngineDocumentTrackerModificationException
	{
		metadataAddBatches.add(batch, tracker);
	}

	/**
	 * Method for internal use only. Used to track, or add, a request.
	 */
	public final void track(BatchForUpdate batch, DocumentTracker tracker)
		throws SearchEngineDocumentTrackerModificationException
	{
		updateBatches.add(batch, tracker);
	}
	
	/**
	 * Method for internal use only. Used to track, or add, a request.
	 */
	public final void track(BatchForMetadataUpdate batch, DocumentTracker tracker)
		throws SearchEngineDocumentTrackerModificationException
	{
		metadataUpdateBatches.add(batch, tracker);
	}
	
	/**
	 * Method for internal use only. Used to track, or add, a request.
	 */
	public final void track(BatchForRemove batch, DocumentTracker tracker)
		throws SearchEngineDocumentTrackerModificationException
	{
		removeBatches.add(batch, tracker);
	}
	
	/**
	 * @return All pending batches in no particular order and not guaranteed to be accurate at
	 *         any point after the method completes.
	 */
	public final List<Batch> getAllBatches()
	{
		ArrayList<Batch> all = new ArrayList<>();
		all.addAll(addBatches.getAll());
		all.addAll(metadataAddBatches.getAll());
		all.addAll(updateBatches.getAll());
		all.addAll(metadataUpdateBatches.getAll());
		all.addAll(removeBatches.getAll());
		return all;
	}
	
	/**
	 * @return All pending batches for add in no particular order and not guaranteed to be accurate at
	 *         any point after the method completes.
	 */
	public final List<BatchForAdd> getBatchesForAdd()
	{
		return addBatches.getAll();
	}

	/**
	 * @return All pending batches for metadata add in no particular order and not guaranteed to be accurate at
	 *         any point after the method completes.
	 */
	public final List<BatchForMetadataAdd> getBatchesForMetadataAdd()
	{
		return metadataAddBatches.getAll();
	}

	/**
	 * @return All pending batches for metadata update in no particular order and not guaranteed to be accurate at
	 *         any point after the method completes.
	 */
	public final List<BatchForMetadataUpdate> getBatchesForMetadataUpdate()
	{
		return metadataUpdateBatches.getAll();
	}

	/**
	 * @return All pending batches for update in no particular order and not guaranteed to be accurate at
	 *         any point after the method completes.
	 */
	public final List<BatchForUpdate> getBatchesForUpdate()
	{
		return updateBatches.getAll();
	}
	
	/**
	 * @return All pending batches for remove in no particular order and not guaranteed to be accurate at
	 *         any point after the method completes.
	 */
	public final List<BatchForRemove> getBatchesForRemove()
	{
		return removeBatches.getAll();
	}
	
	/**
	 * Removes all pending requests.
	 */
	public final void clear()
	{
		addBatches.clear();
		metadataAddBatches.clear();
		updateBatches.clear();
		metadataUpdateBatches.clear();
		removeBatches.clear();
	}
	
	/**
	 * @param id The batch ID to find.
	 * @return The batch.
	 */
	public final com.bralatix.sdk.search.BatchForAdd getBatchForAdd(String id)
	{
		return addBatches.get(id);
	}

	/**
	 * @param id The batch ID to find.
	 * @return The batch.
	 */
	public final com.bralatix.sdk.search.BatchForMetadataAdd getBatchForMetadataAdd(String id)
	{
		return metadataAddBatches.get(id);
	}
	
	/**
	 * @param id The batch ID to find.
	 * @return The batch.
	 */
	public final com.bralatix.sdk.search.BatchForUpdate getBatchForUpdate(String id)
	{
		return updateBatches.get(id);
	}
	
	/**
	 * @param id The batch ID to find.
	 * @return The batch.
	 */
	public final com.bralatix.sdk.search.BatchForMetadataUpdate getBatchForMetadataUpdate(String id)
	{
		return metadataUpdateBatches.get(id);
	}
	
	/**
	 * @param id The batch ID to find.
	 * @return The batch.
	 */
	public final com.bralatix.sdk.search.BatchForRemove getBatchForRemove(String id)
	{
		return removeBatches.get(id);
	}
	
	/**
	 * Converts a batch for update into a batch for add. The pending update request is then removed and the new
	 * batch tracked. To use this method successfully, the original batch must be tracked (otherwise, the
	 * new batch is not tracked either) and should strongly not be modified or used afterwards.
	 * @param batch A tracked batch.
	 * @return A new batch for add with the same ID and content.
	 */
	public final com.bralatix.sdk.search.BatchForAdd convertToBatchForAdd(BatchForUpdate batch)
	{
		final String id = batch.getId();
		// The old entry is removed before the new one is tracked, so for a moment the ID is in
		// neither collection; getAllBatches and the capacity counts can miss it then.
		final boolean removed = updateBatches.forceRemove(id);
		// A converted batch is always returned, but it is tracked only if the original was.
		final BatchForAdd converted = BatchForAdd.createConvertedInstance(batch);
		if (removed)
		{
			addBatches.forceTrack(converted);
		}
		return converted;
	}
	
	/**
	 * Converts a batch for metadata update into a batch for add. The pending metadata update request is then removed
	 * and the new batch tracked. To use this method successfully, the original batch must be tracked (otherwise, the
	 * new batch is not tracked either) and should strongly not be modified or used afterwards.
	 * @param batch A tracked batch.
	 * @return A new batch for add with the same ID and content.
	 */
	public final com.bralatix.sdk.search.BatchForAdd convertToBatchForAdd(SearchConfig config, BatchForMetadataUpdate batch)
	{
		final String id = batch.getId();
		final boolean removed = metadataUpdateBatches.forceRemove(id);
		final BatchForAdd converted = BatchForAdd.createConvertedInstance(this, config, batch);
		if (removed)
		{
			addBatches.forceTrack(converted);
		}
		return converted;
	}
	
	/**
	 * Converts a batch for metadata update into a batch for metadata add. The pending metadata update request is then
	 * removed and the new batch tracked. To use this method successfully, the original batch must be tracked
	 * (otherwise, the new batch is not tracked either) and should strongly not be modified or used afterwards.
	 * @param batch A tracked batch.
	 * @return A new batch for metadata add with the same ID and content.
	 */
	public final com.bralatix.sdk.search.BatchForMetadataAdd convertToBatchForMetadataAdd(BatchForMetadataUpdate batch)
	{
		final String id = batch.getId();
		final boolean removed = metadataUpdateBatches.forceRemove(id);
		final BatchForMetadataAdd converted = BatchForMetadataAdd.createConvertedInstance(batch);
		if (removed)
		{
			metadataAddBatches.forceTrack(converted);
		}
		return converted;
	}

	/**
	 * Called from an engine to remove an add request upon completion.
	 * @param batch The finished (completed or failed) batch.
	 * @param tracker The tracker for documents in the batch.
	 * @return Diagnostic information is true if the batch was actually tracked.
	 * @throws SearchEngineDocumentTrackerModificationException if a document within the batch cannot be modified
	 *         using the provided tracker. In such a case, a warning should be logged (and the failure is not so
	 *         severe that an exception really should be thrown).
	 */
	public final boolean untrack(BatchForAdd batch, DocumentTracker tracker)
		throws SearchEngineDocumentTrackerModificationException
	{
		return addBatches.remove(batch, tracker, null);
	}

	/**
	 * Called from an engine to remove a metadata add request upon completion.
	 * @param batch The finished (completed or failed) batch.
	 * @param tracker The tracker for documents in the batch.
	 * @return Diagnostic information is true if the batch was actually tracked.
	 * @throws SearchEngineDocumentTrackerModificationException if a document within the batch cannot be modified
	 *         using the provided tracker. In such a case, a warning should be logged (and the failure is not so
	 *         severe that an exception really should be thrown).
	 */
	public final boolean untrack(BatchForMetadataAdd batch, DocumentTracker tracker)
		throws SearchEngineDocumentTrackerModificationException
	{
		return metadataAddBatches.remove(batch, tracker, null);
	}
	
	/**
	 * Called from an engine to remove an update request upon completion.
	 * @param batch The finished (completed or failed) batch.
	 * @param tracker The tracker for documents in the batch.
	 * @return Diagnostic information is true if the batch was actually tracked.
	 * @throws SearchEngineDocumentTrackerModificationException if a document within the batch cannot be modified
	 *         using the provided tracker. In such a case, a warning should be logged (and the failure is not so
	 *         severe that an exception really should be thrown).
	 */
	public final boolean untrack(BatchForUpdate batch, DocumentTracker tracker)
		throws SearchEngineDocumentTrackerModificationException
	{
		return updateBatches.remove(batch, tracker, null);
	}
	
	/**
	 * Called from an engine to remove a metadata update request upon completion.
	 * @param batch The finished (completed or failed) batch.
	 * @param tracker The tracker for documents in the batch.
	 * @return Diagnostic information is true if the batch was actually tracked.
	 * @throws SearchEngineDocumentTrackerModificationException if a document within the batch cannot be modified
	 *         using the provided tracker. In such a case, a warning should be logged (and the failure is not so
	 *         severe that an exception really should be thrown).
	 */
	public final boolean untrack(BatchForMetadataUpdate batch, DocumentTracker tracker)
		throws SearchEngineDocumentTrackerModificationException
	{
		return metadataUpdateBatches.remove(batch, tracker, null);
	}
	
	/**
	 * Called from an engine to remove a remove request upon completion.
	 * @param batch The finished (completed or failed) batch.
	 * @param tracker The tracker for documents in the batch.
	 * @return Diagnostic information is true if the batch was actually tracked.
	 * @throws SearchEngineDocumentTrackerModificationException if a document within the batch cannot be modified
	 *         using the provided tracker. In such a case, a warning should be logged (and the failure is not so
	 *         severe that an exception really should be thrown).
	 */
	public final boolean untrack(BatchForRemove batch, DocumentTracker tracker)
		throws SearchEngineDocumentTrackerModificationException
	{
		return removeBatches.remove(batch, tracker, null);
	}
	
	/**
	 * Called from an engine to remove an add request upon completion.
	 * @param batch The finished (completed or failed) batch.
	 * @param tracker The tracker for documents in the batch.
	 * @param errorDetailMessage A failure reason for the batch or null if it succeeded.
	 * @return Diagnostic information is true if the batch was actually tracked.
	 * @throws SearchEngineDocumentTrackerModificationException if a document within the batch cannot be modified
	 *         using the provided tracker. In such a case, a warning should be logged (and the failure is not so
	 *         severe that an exception really should be thrown).
	 */
	public final boolean untrack(BatchForAdd batch, DocumentTracker tracker, String errorDetailMessage)
		throws SearchEngineDocumentTrackerModificationException
	{
		return addBatches.remove(batch, tracker, errorDetailMessage);
	}

	/**
	 * Called from an engine to remove a metadata add request upon completion.
	 * @param batch The finished (completed or failed) batch.
	 * @param tracker The tracker for documents in the batch.
	 * @param errorDetailMessage A failure reason for the batch or null if it succeeded.
	 * @return Diagnostic information is true if the batch was actually tracked.
	 * @throws SearchEngineDocumentTrackerModificationException if a document within the batch cannot be modified
	 *         using the provided tracker. In such a case, a warning should be logged (and the failure is not so
	 *         severe that an exception really should be thrown).
	 */
	public final boolean untrack(BatchForMetadataAdd batch, DocumentTracker tracker, String errorDetailMessage)
		throws SearchEngineDocumentTrackerModificationException
	{
		return metadataAddBatches.remove(batch, tracker, errorDetailMessage);
	}
	
	/**
	 * Called from an engine to remove an update request upon completion.
	 * @param batch The finished (completed or failed) batch.
	 * @param tracker The tracker for documents in the batch.
	 * @param errorDetailMessage A failure reason for the batch or null if it succeeded.
	 * @return Diagnostic information is true if the batch was actually tracked.
	 * @throws SearchEngineDocumentTrackerModificationException if a document within the batch cannot be modified
	 *         using the provided tracker. In such a case, a warning should be logged (and the failure is not so
	 *         severe that an exception really should be thrown).
	 */
	public final boolean untrack(BatchForUpdate batch, DocumentTracker tracker, String errorDetailMessage)
		throws SearchEngineDocumentTrackerModificationException
	{
		return updateBatches.remove(batch, tracker, errorDetailMessage);
	}
	
	/**
	 * Called from an engine to remove a metadata update request upon completion.
	 * @param batch The finished (completed or failed) batch.
	 * @param tracker The tracker for documents in the batch.
	 * @param errorDetailMessage A failure reason for the batch or null if it succeeded.
	 * @return Diagnostic information is true if the batch was actually tracked.
	 * @throws SearchEngineDocumentTrackerModificationException if a document within the batch cannot be modified
	 *         using the provided tracker. In such a case, a warning should be logged (and the failure is not so
	 *         severe that an exception really should be thrown).
	 */
	public final boolean untrack(BatchForMetadataUpdate batch, DocumentTracker tracker, String errorDetailMessage)
		throws SearchEngineDocumentTrackerModificationException
	{
		return metadataUpdateBatches.remove(batch, tracker, errorDetailMessage);
	}
	
	/**
	 * Called from an engine to remove a remove request upon completion.
	 * @param batch The finished (completed or failed) batch.
	 * @param tracker The tracker for documents in the batch.
	 * @param errorDetailMessage A failure reason for the batch or null if it succeeded.
	 * @return Diagnostic information is true if the batch was actually tracked.
	 * @throws SearchEngineDocumentTrackerModificationException if a document within the batch cannot be modified
	 *         using the provided tracker. In such a case, a warning should be logged (and the failure is not so
	 *         severe that an exception really should be thrown).
	 */
	public final boolean untrack(BatchForRemove batch, DocumentTracker tracker, String errorDetailMessage)
		throws SearchEngineDocumentTrackerModificationException
	{
		return removeBatches.remove(batch, tracker, errorDetailMessage);
	}
	
	/**
	 * @return Diagnostic information about the count of pending batches.
	 */
	public final int getPendingBatchCount()
	{
		// Metadata add and metadata update batches are left out of this count.
		return addBatches.size() + updateBatches.size() + removeBatches.size();
	}
	
	/**
	 * @return Diagnostic information about the count of pending documents.
	 */
	public final int getPendingDocuments()
	{
		int ret = 0;
		for (Batch batch : getAllBatches())
		{
			// Summed in int with no overflow check.
			ret = ret + batch.getDocumentCount();
		}
		return ret;
	}
	
	/**
	 * @return Diagnostic information about the count of pending bytes of extracted text.
	 */
	public final long getPendingBytes()
	{
		long ret = 0;
		for (Batch batch : getAllBatches())
		{
			ret = ret + batch.getByteSize();
		}
		return ret;
	}
	/**
	 * @return The pending request state. This is a very short-lived object that can
	 *         be used to determine if at any point in time, the engine has reached
	 *         a limit to the number of outstanding requests. The result of any use
	 *         is not guaranteed to be accurate after the next call to any of the
	 *         {@link #track} methods.
	 */
	public final CapacityState getState()
	{
		return state.get();
	}
	private final CapacityState createState()
	{
		// Resolved by name on each new thread, so the engine must be configured before a thread
		// first calls getState; otherwise ConfigurationException is thrown.
		SearchEngine<?, ?> engine = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
		if (engine == null)
		{
			throw new ConfigurationException("Failed to find configured search engine '" + engineName + "'.");
		}
		return new CapacityState(engine);
	}

}
