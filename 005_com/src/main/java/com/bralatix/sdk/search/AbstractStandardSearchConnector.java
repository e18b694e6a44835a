package com.bralatix.sdk.search;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.io.IOException;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Generic implementation stubs for {@link SearchConnector} which provides
 * utility methods to support implementation of connectors for specific
 * search engines.
 * 
 * <p>The basic flow for {@link SearchConnector} methods such as <code>addToIndex</code>
 * is to first perform any generic tasks and then delegate to an abstract method to
 * implement the engine-specific logic. For example, 
 * {@link AbstractStandardSearchConnector#addToIndex(Context, Batch)} performs generic
 * {@link Timer} stop/start logic as well as checks to make sure the {@link SearchEngine}
 * is in the configured/enabled state before calling
 * {@link AbstractStandardSearchConnector#addToIndex_(Context, Batch)}.
 * 
 * <p>To provide specific implementations for search query capabilities, a generic parameter
 * is provided for the return type from calls to
 * {@link AbstractStandardSearchConnector#search_}.
 * 
 * @see AbstractStandardSearchConnector#search_
 */
public abstract class AbstractStandardSearchConnector<C extends SearchConfig, Q, R> extends SearchConnector {
	
	private final SearchEngine<?, C> engine;
	private final Timers timers = new Timers();

	/**
	 * Volatile so that a flag set by retryPending() on one thread is seen by other threads.
	 */
	protected volatile boolean doRetryPending = false;
	

	/**
	 * Create an instance for the given search engine. The ID prefixed to all document IDs retrieved from the search
	 * engine will be the configured collection name plus a colon, ie. <code>"collectionName:"</code>.
	 * @param engine the search engine using this connector.
	 */
	public AbstractStandardSearchConnector(SearchEngine<?, C> engine) {
		this.engine = engine;
	}


	/**
	 * Add the documents in the given batch to the index.
	 * 
	 * <p>This method implements the required checks and actions and delegates implementation to the
	 * abstract method {@link AbstractStandardSearchConnector#addToIndex_(Context, Batch)}.
	 * 
	 * @param context the current context.
	 * @param toAdd the batch of documents to add.
	 * @see AbstractStandardSearchConnector#addToIndex_
	 */
	@Override
	public final void addToIndex(Context context, Batch toAdd) throws SearchEngineIndexModificationException, ConfigurationException, LicenseException {
		// Index modifications require a ready engine. removeAll and deleteCollection only require
		// a configured engine, so they still run when the engine is not otherwise ready.
		getEngine().checkReadyToModifyIndexX();
		Timer timer = timers.add();
		timer.start();
		try {
			addToIndex_(context, toAdd);
		} finally {
			timer.stop();
		}
	}
	
	
	/**
	 * Update the documents in the given batch in the index.
	 * 
	 * <p>This method implements the required checks and actions and delegates implementation to the
	 * abstract method {@link AbstractStandardSearchConnector#updateInIndex_(Context, Batch)}.
	 * 
	 * @param context the current context.
	 * @param toUpdate the batch of documents to update.
	 * @see AbstractStandardSearchConnector#updateInIndex_
	 */
	@Override
	public final void updateInIndex(Context context, Batch toUpdate) throws SearchEngineIndexModificationException, ConfigurationException, LicenseException {
		getEngine().checkReadyToModifyIndexX();
		Timer timer = timers.update();
		timer.start();
		try {
			updateInIndex_(context, toUpdate);
		} finally {
			timer.stop();
		}
	}
	
	
	/**
	 * Remove the documents in the given batch from the index.
	 * 
	 * <p>This method implements the required checks and actions and delegates implementation to the
	 * abstract method {@link AbstractStandardSearchConnector#removeFromIndex_(Context, Batch)}.
	 * 
	 * @param context the current context.
	 * @param toRemove the batch of documents to remove.
	 * @see AbstractStandardSearchConnector#removeFromIndex_
	 */
	@Override
	public final void removeFromIndex(Context context, Batch toRemove) throws SearchEngineIndexModificationException, ConfigurationException, LicenseException {
		getEngine().checkReadyToModifyIndexX();
		Timer timer = timers.remove();
		timer.start();
		try {
			removeFromIndex_(context, toRemove);
		} finally {
			timer.stop();
		}
	}

	
	@Override
	public final void removeAll(Context context) throws SearchEngineIndexModificationException, ConfigurationException {
		getEngine().checkConfiguredX();
		Timer timer = timers.removeAll();
		timer.start();
		try {
			removeAll_(context);
		} finally {
			timer.stop();
		}
	}


	/**
	 * Delete the collection that contains the indexed documents. The name of the collection
	 * should match the collection name configured for this connector.
	 * 
	 * <p>This method implements the required checks and actions and delegates implementation to the
	 * abstract method {@link AbstractStandardSearchConnector#deleteCollection_(Context)}.
	 * 
	 * @param context the current context.
	 * @see AbstractStandardSearchConnector#deleteCollection_(Context)
	 */
	@Override
	public final void deleteCollection(Context context) throws SearchEngineIndexModificationException, ConfigurationException {
		getEngine().checkConfiguredX();
		Timer timer = timers.deleteCollection();
		timer.start();
		try {
			deleteCollection_(context);
		} finally {
			timer.stop();
		}
	}

	
	@Override
	public final String addCollectionToId(String id) {
		// Always adds the prefix, even when the ID already has it. Use
		// addCollectionToIdIfNecessary for IDs that may already be qualified. With collection
		// "docs", "42" becomes "docs:42".
		return config().getCollectionName() + ':' + id;
	}


	@Override
	public final String removeCollectionFromId(String id) {
		if (id == null) {
			return null;
		}
		// Only a leading "collectionName:" is stripped. An ID with no prefix or with another
		// collection's prefix is returned unchanged.
		String prefix = config().getCollectionName() + ":"; //$NON-NLS-1$
		if (id.startsWith(prefix)) {
			id = id.substring(prefix.length());
		}
		return id;
	}
		

	@Override
	public boolean isDocumentExternal(String id) {
		// A null ID counts as external.
		if (id == null) {
			return true;
		}
		String prefix = config().getCollectionName() + ":"; //$NON-NLS-1$
		// Any ID without this collection's prefix, including IDs from other collections, counts as
		// external.
		return !id.startsWith(prefix);
	}
	
	
	@Override
	public final void retryPending() {
		// Pending statuses are reset to their needs statuses before the batches are cleared.
		// Clearing the batch manager also empties its blacklist, so late removals of old batches
		// will then blacklist IDs that are never tracked.
		movePendingToNeeds();
		batches().clear();
		doRetryPending = true;
	}


	/**
	 * Executes a query against the search engine. The format of the query object
	 * is dependent upon the implementation class. The results must be returned
	 * in a generic result return object as the return type.
	 * 
	 * @param query The query object.
	 * @return The generic results returned by the search engine.
	 * @throws SearchFailedException if the search fails.
	 */
	public final R search(CJournalRequest jrequest, Q query) throws SearchFailedException, ConfigurationException, LicenseException {
		// Searching requires the engine to be ready to search, which is a separate check from the
		// one used before modifying the index.
		getEngine().checkReadyToSearchX();
		Timer timer = timers.query();
		timer.start();
		try {
			return search_(jrequest, query);
		} finally {
			timer.stop();
		}
	}


	/**
	 * Takes the specified <code>id</code> and determines whether it already contains the collection
	 * prefix for the specified {@link SearchConnector}. If it does, it is simply returned. If
	 * it does not, the prefix is added and it is returned.
	 * 
	 * @param id The document ID.
	 * @return The document ID, with the collection prefix added if it wasn't already present (may be <code>null</code>).
	 */
	public final String addCollectionToIdIfNecessary(String id) {
		if (id == null) {
			return null;
		}
		String collPrefix = config().getCollectionName() + ":";
		if (id.startsWith(collPrefix)) {
			return id;
		}
		return addCollectionToId(id);
	}
		
	
	/**
	 * Add the documents in the given batch to the index.
	 * 
	 * <p>This method is invoked by {@link AbstractStandardSearchConnector#addToIndex(Context, Batch)}
	 * once it has verified that the engine is ready to modify the index.
	 * 
	 * @param context the current context.
	 * @param toAdd the batch of documents to add.
	 * @see AbstractStandardSearchConnector#addToIndex(Context, Batch)
	 */
	protected abstract void addToIndex_(Context context, Batch toAdd) throws SearchEngineIndexModificationException;
	
	
	/**
	 * Update the documents in the given batch in the index.
	 * 
	 * <p>This method is invoked by {@link AbstractStandardSearchConnector#updateInIndex(Context, Batch)}
	 * once it has verified that the engine is ready to modify the index.
	 * 
	 * @param context the current context.
	 * @param toUpdate the batch of documents to update.
	 * @see AbstractStandardSearchConnector#updateInIndex(Context, Batch)
	 */
	protected abstract void updateInIndex_(Context context, Batch toUpdate) throws SearchEngineIndexModificationException;


	/**
	 * Remove the documents in the given batch from the index.
	 * 
	 * <p>This method is invoked by {@link AbstractStandardSearchConnector#removeFromIndex(Context, Batch)}
	 * once it has verified that the engine is ready to modify the index.
	 * 
	 * @param context the current context.
	 * @param batch the batch of documents to remove.
	 * @see AbstractStandardSearchConnector#removeFromIndex(Context, Batch)
	 */
	protected abstract void removeFromIndex_(Context context, Batch batch) throws SearchEngineIndexModificationException;


	/**
	 * Remove all documents from the index. The documents should be indexed again
	 * after this operation.
	 */
	protected abstract void removeAll_(Context context) throws SearchEngineIndexModificationException;


	/**
	 * Delete the collection that contains the indexed documents. The name of the collection
	 * should match the collection name configured for this connector.
	 * 
	 * <p>This method is invoked by {@link AbstractStandardSearchConnector#deleteCollection(Context)}
	 * once it has verified that the engine is configured.
	 */
	protected abstract void deleteCollection_(Context context) throws SearchEngineIndexModificationException;
	
	
	/**
	 * Executes a query against the search engine. The format of the query object
	 * is dependent upon the implementation class. The results must be returned
	 * in a generic result return object as the return type.
	 * 
	 * <p>This method is invoked by {@link AbstractStandardSearchConnector#search(CJournalRequest, Object)}
	 * once it has verified that the engine is ready to search.
	 * 
	 * @param query The query object.
	 * @return The generic results returned by the search engine.
	 * @throws SearchFailedException if the search fails.
	 */
	protected abstract R search_(CJournalRequest jrequest, Q query) throws SearchFailedException;


	@Override
	protected final SearchEngine<?, ?> getEngine() {
		return engine;
	}
	
	
	/**
	 * Return the batch manager associated with the {@link SearchEngine}
	 * using this connector.
	 * 
	 * @return The batch manager.
	 */
	protected final BatchManager batches() {
		return engine.getBatchManager();
	}


	/**
	 * Return the document tracker associated with the {@link SearchEngine}
	 * using this connector.
	 * 
	 * @return The document tracker.
	 */
	protected final DocumentTracker tracker() {
		return engine.getDocumentTracker();
	}
	
	
	/**
	 * Return the configuration from the engine configuring this connector.
	 * 
	 * @return The {@link SearchConfig} object. 
	 */
	protected final C config() {
		return engine.getSearchConfig();
	}
		
	
	/**
	 * Clear and save the document tracker.
	 */
	protected final void clearTracker() {
		DocumentTracker tracker = tracker();
		try {
			// The IOException is caught here, so it appears to come from tracker.clear() saving
			// the cleared state. The failure is logged and not rethrown.
			tracker.clear();
		} catch (IOException e) {
			Debug.logError(e, "Failed to save cleared document tracker");
		}
	}
	
	
	/**
	 * Mark the given document as not to be indexed incrementally.
	 * 
	 * @param document The document.
	 */
	protected final void onInvalidDocument(Document document) {
		String id = document.getDocumentId();
		Debug.extsearch.println("*** skipping ", id, " ***"); //$NON-NLS-1$ //$NON-NLS-2$
		tracker().skip(id, i18n.core("extsearch_index_error_message_missing_file")); //$NON-NLS-1$
	}


	/**
	 * Mark the given document as having an unknown error for
	 * an incremental index operation.
	 * 
	 * @param doc The document.
	 * @param e The exception.
	 */
	protected final void onDocumentIndexError(Document doc, Exception e) {
		onDocumentIndexError(doc.getDocumentId(), e);
	}


	/**
	 * Mark the document with the given ID as having an unknown error for
	 * an incremental index operation.
	 * 
	 * @param documentId The document ID.
	 * @param e The exception.
	 */
	protected final void onDocumentIndexError(String documentId, Exception e) {
		Debug.logWarning("An unexpected error was encountered attempting to index the document " + documentId + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		// A null exception or a null message is stored as "". getMessage() is also called in the
		// log line above, so a null exception would fail there first.
		tracker().setErrorStatus(documentId, getSaveMessage(e));		
	}
	
	
	/**
	 * Save the tracker. This should always be called by methods in
	 * this class and subclasses to ensure that the tracker status file
	 * is kept in sync with what has been successfully indexed.
	 */
	protected final void saveTracker() {
		DocumentTracker tracker = tracker();
		try {
			tracker.save();
		} catch (IOException e) {
			Debug.logError(e, "Failed to save document tracker");
		}		
	}
	
	
	private final void movePendingToNeeds() {
		DocumentTracker tracker = tracker();
		// Each pending state maps to its own needs state, so documents keep their kind of
		// operation when they are retried.
		tracker.changeAll(DocumentStatus.PENDING_INDEX, DocumentStatus.NEEDS_INDEX);
		tracker.changeAll(DocumentStatus.PENDING_UPDATE, DocumentStatus.NEEDS_UPDATE);
		tracker.changeAll(DocumentStatus.PENDING_REMOVE, DocumentStatus.NEEDS_REMOVE);
		try {
			// A failed save is only logged, so the in-memory statuses can differ from the saved
			// file until the next successful save.
			tracker.save();
		} catch (IOException e) {
			Debug.logError(e, "Unable to move some documents from the pending to the needs indexing state");
		}
	}


	private static final String getSaveMessage(Throwable e) {
		if (e == null) {
			return ""; //$NON-NLS-1$
		} else {
			return StringUtils.defaultString(e.getMessage());
		}
	}


	private final class Timers {
		
		/**
		 * Gives the start and finish log messages for the removeAll timer. The argument is true
		 * when the timer starts and false when it stops.
		 */
		private final Function<Boolean, String> removeAllMessageProvider = new Function<Boolean, String>() {
			@Override
			public final String apply(Boolean start) {
				if (start) {
					return "Removing all documents from " + engineName() + " index"; //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					return "Finished removing all documents from " + engineName() + " index"; //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		};


		private final Function<Boolean, String> deleteCollectionMessageProvider = new Function<Boolean, String>() {
			@Override
			public final String apply(Boolean start) {
				if (start) {
					return "Deleting collection from " + engineName() + " index"; //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					return "Finished deleting collection from " + engineName() + " index"; //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		};


		public final Timer add() {
			return Meter.extSearchFeedAdd.getTimer();
		}


		public final Timer update() {
			return Meter.extSearchFeedUpdate.getTimer();
		}


		public final Timer remove() {
			return Meter.extSearchFeedRemove.getTimer();
		}


		public final Timer query() {
			// Query timing is recorded both in the meter and in the stats counter.
			return MultiTimer.forMeterAndStatsCounter(Meter.searchExtQuery, Stats.searchExtEngine);
		}
		
		
		private final String engineName() {
			return getEngine().getName();
		}

		
		public final Timer removeAll() {
			return MultiTimer.forTimers(
					Meter.extSearchFeedRemoveAll.getTimer(),
					Debug.extsearch.getTimer(removeAllMessageProvider));
		}
		
		
		public final Timer deleteCollection() {
			// Uses the same removeAll meter as removeAll(), so deleting a collection and removing
			// all documents are counted together.
			return MultiTimer.forTimers(
					Meter.extSearchFeedRemoveAll.getTimer(),
					Debug.extsearch.getTimer(deleteCollectionMessageProvider));
		}

	}
	
}
