/*
 * Runs background search-index updates, one task per search engine. The READY_TO_INDEX filter
 * picks out engines with work waiting, and process starts a thread for each one it is given. Each
 * task first claims the engine's name in a shared static set, then sends at most one remove, one
 * update and one add batch, and releases the name when it finishes. includeInIndex decides per
 * document whether it is sent, skipped, removed from tracking or marked not permitted, and the
 * DocumentTracker records each outcome.
 */
package com.bralatix.search.shared.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.search.Batch;
import com.bralatix.sdk.search.BatchManager;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchConfig;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchEngineIndexModificationException;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.SearchEntryFormat;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class SearchIndexer extends ForEachSearchEngineProcessView {
			
	/**
	 * Upper limit on how many ids are asked from the tracker for each status in one run; each of
	 * the three passes uses it separately.
	 */
	private static final int MAX_TRIES_PER_BATCH = 5000;
	
	/**
	 * Names of engines that currently have an indexer running, shared by every instance and
	 * thread, so each access locks on the set itself. Entries are keyed by name, so two engine
	 * objects with the same name count as one.
	 */
	private static final Set<String> activelyIndexingEngines = new HashSet<String>();
	
	/**
	 * Returns false only when the engine is not update-only, is ready to modify its index, has no
	 * indexer running and its tracker reports documents needing indexing. Every other case returns
	 * true, which the inline comments treat as skip.
	 */
	private static final Predicate<SearchEngine<?,?>> READY_TO_INDEX = new Predicate<SearchEngine<?,?>>() {		
		@Override
		public final boolean test(SearchEngine<?,?> engine) {
			
			if (SearchConfig.SHOULD_UPDATE_INDEX_ENGINES_ONLY.test(engine) == true) {
				return true;
			}
			
			if (engine.checkReadyToModifyIndexQ() == false) {
				return true; //skip this engine for the purposes of indexing
			}
			
			// Only a snapshot taken without holding the lock; beginIndexing checks again under the
			// lock, so losing a race here just makes execute return early.
			if (isIndexing(engine)) {
				Debug.extsearch.println("Search indexer ", engine.getName() + " is already running.");
				return true; //skip this engine for the purposes of scheduling
			}
			
			DocumentTracker dtr = engine.getDocumentTracker();
			if (dtr.needsIndexing() == true) {
				return false;
			} else {
				return true;
			}
		}
	};
	
	private static final class IndexerRequestTask implements RequestTask {
				
		private final SearchEngine<?, ?> engine;
		private Context context;
		private JournalRequest indexerJreq;
		/**
		 * Start time in milliseconds, used only to tell apart the getId values of runs on the same
		 * engine.
		 */
		private final long id;
		
		private IndexerRequestTask(SearchEngine<?, ?> engine) {
			this.engine = engine;
			id = System.currentTimeMillis();
		}
		
		public final void execute(Context context) {
			// Stored before anything else because tryToIndexBatchIfReady and onBeforeStartNewBatch
			// read this field.
			this.context = context;
			
			if (SearchIndexer.beginIndexing(engine) == false) {
				Debug.extsearch.println("Search indexer ", engine.getName() + " is already running.");
				return;
			} else {
			
				// Reached only after this task has claimed the engine, so the finally always
				// releases the claim, even when indexing throws. Exceptions other than
				// TractionRuntimeException are wrapped in one with the engine name.
				try {
					tryToIndexBatchIfReady();
				} catch (TractionRuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new TractionRuntimeException("There was an unexpected error updating "
							+ "the index for the " + engine.getName() + " engine.", e, 0);
					
				} finally {
					endIndexing(engine);
				}
				
			}
			
		}

		@Override
		public final void onError(Exception e) {
			Debug.logError(e, "Failed to execute indexer for " + engine.getName());
		}

		@Override
		public final void onSuccessfulCompletion() {
			Debug.extsearch.println("Finished executing indexer for ", engine.getName(), ".");
		}
		
		@Override
		public final String getId() {
			return "indexer-" + engine.getName() + "-" + id;
		}
		
		/**
		 * The document limit is read once, before any pass, and each of the three batches is
		 * created with that same value. An uninitialized engine or a batch manager with no room
		 * ends the run before the tracker is touched.
		 */
		private final void tryToIndexBatchIfReady() throws IOException {
						
			if (engine.checkInitQ() == false) {
				Debug.logWarning("Search indexer cannot run for search engine " + engine.getName() + " "
						+ "because its configuration is not ready for this attempt to index any waiting "
						+ "documents. This should be a transient condition, but if this warning persists, "
						+ "please contact Traction Software support for assistance.");
				return;
			}
			
			// Stop if too many batches are already pending
			BatchManager batchman = engine.getBatchManager();
			SearchConfig config = engine.getSearchConfig();
			// With batchMaxPending at 3 and 3 batches already pending, nothing is sent this run.
			if (batchman.getPendingBatches() >= config.batchMaxPending) {
				Debug.extsearch.println("[", engine.getName(), "] ", "Too many batches pending (", batchman.getPendingBatches(), ")");
				return;
			}
			
			// Fill up to max pending with batch(es)
			int allowedDocs = batchman.getAllowedDocuments();
			long allowedBytes = batchman.getAllowedBytes();
			// A zero or negative value for either documents or bytes ends the run, even if the
			// other limit still has room.
			if (allowedDocs <= 0 || allowedBytes <= 0) {
				Debug.extsearch.println("[", engine.getName(), "] ", "Too much pending, waiting.");
				return;
			}

			DocumentTracker tracker = engine.getDocumentTracker();
			SearchConnector search = engine.getSearchConnector();
			Journal journal = context.getJournal();
			
			// Set up once and reused for every getDocument call below. includeInIndex reads its
			// entry format, so the SearchEntryFormat set here decides which entries are kept.
			indexerJreq = context.getDefaultJournalRequest().copy();			
			indexerJreq.setRenderer(engine.getIndexContentRenderer());
			indexerJreq.setVolume('n');
			indexerJreq.setEntryFormat(new SearchEntryFormat());
						
			// Send remove if necessary.
			List<String> needsRemove = tracker.getIds(DocumentStatus.NEEDS_REMOVE, MAX_TRIES_PER_BATCH);
			// Ids are added in list order until the batch refuses one or becomes full, and ids
			// after that point are not sent this run. A failed removal is only logged, so the
			// update and add passes still run.
			if (needsRemove.isEmpty() == false) {
				onBeforeStartNewBatch("remove");
				
				Batch remove = Batch.createForRemove(allowedDocs);
				for (int i = 0; i < needsRemove.size(); i++) {
					
					String id = needsRemove.get(i);
					if (!remove.addForRemove(id)) break;
					else if (remove.isFull()) break;
				}
				
				try {
					search.removeFromIndex(context, remove);
				} catch (SearchEngineIndexModificationException e) {
					Debug.logError(e, "Batch remove failed");
				}
			}
			
			// Send update if necessary.
			List<String> needsUpdate = tracker.getIds(DocumentStatus.NEEDS_UPDATE, MAX_TRIES_PER_BATCH);
			if (needsUpdate.isEmpty() == false) {
				onBeforeStartNewBatch("update");
				
				Batch update = Batch.createForUpdate(allowedDocs);
				// Ids that fail includeInIndex are passed over without ending the batch. Load and
				// permission failures are recorded on that id only, and any other exception leaves
				// this method.
				for (String id : needsUpdate) {
					try {
						Document doc = journal.getDocument(id, indexerJreq);
						
						if (!includeInIndex(context, indexerJreq, id, doc, engine)) continue;
						if (!update.addForUpdate(id, doc)) break;
						else if (update.isFull()) break;
						
					} catch (AuthenticationException e) {
						tracker.setNotPermitted(id, e.getMessage());
					} catch (DocumentLoadFailedException e) {
						tracker.setErrorStatus(id, e.getMessage());
					}
				}
				
				try {
					search.updateInIndex(context, update);
				} catch (SearchEngineIndexModificationException e) {
					Debug.logError(e, "Batch update failed");
				}
			}
			
			// Send add if necessary.
			List<String> needsIndex = tracker.getIds(DocumentStatus.NEEDS_INDEX, MAX_TRIES_PER_BATCH);
			if (needsIndex.isEmpty() == false) {
				onBeforeStartNewBatch("add");
				
				Batch batch = Batch.createForIndex(allowedDocs, allowedBytes);
				for (String id : needsIndex) {
					try {
						Document doc = journal.getDocument(id, indexerJreq);

						// --- Verify existence and size before file retrieval ---
						if (doc == null) {
							Debug.extsearch.println("[", engine.getName(), "] ", "*** skipping ", id, " *** (missing)");
							tracker.skip(id, i18n.core("extsearch_admin_error_message_missing_file"));
							continue;
						}
						DocumentType doctype = doc.getDocumentType();
						long bytesize = doctype.getApproximateByteSize(doc);
						if (bytesize > config.batchMaxFileBytes) {
							Debug.extsearch.println("[", engine.getName(), "] ", "*** skipping ", doc.getDocumentId(), " *** ",
									bytesize, " bytes (too large)");
							tracker.skip(
									id,
									i18n.core("extsearch_admin_error_message_file_too_large",
											new String[] { File.getFormattedSize(bytesize) }));
							continue;
						}
						// --- End verification---

						if (!includeInIndex(context, indexerJreq, id, doc, engine))
							continue;
								
						// The estimated size travels with the document; this batch was created
						// with a byte limit as well as a document limit.
						if (!batch.addForIndex(config, id, doc, bytesize))
							break;
						else if (batch.isFull())
							break;

					} catch (AuthenticationException e) {
						tracker.setNotPermitted(id, i18n.core("extsearch_admin_error_message_indexer_user_needs_permission"));
						Debug.logWarning(e, "Unexpected security error attempting to index " + id);
					} catch (Exception e) {
						tracker.setErrorStatus(id, e.getClass().getName() + ": " + e.getMessage());
						Debug.logWarning(e, "Unexpected exception attempting to retrieve document id=\"" + id + "\"");
					} 
				}
				
				try {
					search.addToIndex(context, batch);
				} catch (SearchEngineIndexModificationException e){
					Debug.logError(e, "Batch add failed");
				}
			}
			
			// An IOException from saving leaves this method, and execute then wraps it.
			tracker.save();
			status();
		}
		
		/**
		 * Runs before each batch is built. An exception from ensureCollectionExists ends the run
		 * at that point, and execute's finally still releases the engine.
		 */
		private final void onBeforeStartNewBatch(String operation) throws ConfigurationException {
			
			Debug.extsearch.println("[", engine.getName(), "] ", getClass().getName(), " setting up a new batch for ", operation, ".");
			engine.ensureCollectionExists(context); //throws a ConfigurationException if some configuration problem is detected
		}
		
		/**
		 * The counts are logged only when either one is positive, but the batch manager's debug
		 * output is written on every call.
		 */
		private final void status() {
			DocumentTracker tracker = engine.getDocumentTracker();
			long need = tracker.getCount(DocumentStatus.NEEDS_INDEX);
			long pending = tracker.getCount(DocumentStatus.PENDING_INDEX);
			if (need > 0 || pending > 0) {
				Debug.extsearch.println("SearchIndexer: ", need, " need index, ", pending, " pending");
			}
			engine.getBatchManager().debug();
		}
		
	}
	
	/**
	 * Saves the tracker in a finally, so status changes made by the check are kept even if it
	 * throws; save failures are logged, not thrown. The indexer calls this once per document, so
	 * the tracker is saved after each document checked.
	 */
	public static final boolean includeInIndex(Context context, CJournalRequest jrequest, String id, Document doc, SearchEngine<?, ?> engine) {
		
		DocumentTracker tracker = engine.getDocumentTracker();
		try {
			return includeInIndex(context, jrequest, id, doc, engine, tracker);
		} finally {
			save(tracker);
		}
	}
	
	private static final void save(DocumentTracker tracker) {
		try {
			tracker.save();
		} catch (IOException e) {
			Debug.logError(e, "Failed to save document tracker " + tracker);
		}
	}
	
	/**
	 * Checks run in order and the first failing one decides the result. Types that are not
	 * indexed, entries the format excludes and directories are removed from tracking. Missing or
	 * invalid files and files matching a skip pattern are skipped. Documents with no project, or
	 * without read rights, are marked not permitted.
	 */
	private static final boolean includeInIndex(Context context, CJournalRequest jrequest, String id, Document doc, SearchEngine<?, ?> engine, DocumentTracker tracker) {
		EntryFormat format = jrequest.getEntryFormat();
		if (doc == null) {
			tracker.skip(id, i18n.core("extsearch_admin_error_message_invalid_document"));
			return false;
		}
		
		
		DocumentType doctype = doc.getDocumentType();
		// A null document type passes this check.
		if (doctype != null && !engine.getSearchConfig().isIndexed(doctype)) {
			tracker.remove(id);
			return false;
		}
		
		
		if (doc instanceof Entry) {
			Entry e = (Entry) doc;
			if (!format.includeEntry(jrequest, e)) {
				tracker.remove(id);
				return false;
			}
		}
		
		if (doc instanceof File) {
			File f = (File) doc;
			if (!f.isValid()) {
				Debug.extsearch.println("*** skipping ", doc.getDocumentId(), " *** (invalid)");
				tracker.skip(id, i18n.core("extsearch_admin_error_message_missing_file"));
				return false;
			}
			if (f.isDirectory()) {
				Debug.extsearch.println("*** skipping ", doc.getDocumentId(), " *** (directory)");
				tracker.remove(id);
				return false;
			}
			if (!engine.getSearchConfig().isFileIndexed(f)) {
				tracker.skip(id, "Matches skip pattern");
				return false;
			}
		}

		// getProject gives null for anything that is neither an Entry nor a File, so such
		// documents always end here as not permitted.
		Project p = getProject(doc);
		if(p == null) {
			tracker.setNotPermitted(id, i18n.core("extsearch_admin_error_message_document_not_associated_with_project"));
			return false;
		}
		
		TractionSecurityManager security = context.getSecurityManager();		
		// Entries need read on the project and read-history on their original id; any other
		// document needs only read on the project.
		if (security.checkReadQ(p)) {
			if (doc instanceof Entry) {
				Entry e = (Entry) doc;
				if (security.checkReadHistoryQ(e.getTractionId().getOriginal())) return true;
			} else {
				return true;
			}
		}

		tracker.setNotPermitted(id, i18n.core("extsearch_admin_error_message_indexer_user_needs_read_edit_in_project", new String[] { p.getName() }));
		return false;
	}
	
	private static final Project getProject(Document doc) {
		if (doc instanceof Entry) {
			return ((Entry)doc).getTractionId().getProject();
		} else if (doc instanceof File) {
			return ((File) doc).getProject();
		}
		return null;
	}
	
	private static final boolean beginIndexing(SearchEngine<?,?> engine) {
		boolean okayToStartIndexing;
		String name = engine.getName();
		
		// The check and the add happen under one lock, so of two threads claiming the same name
		// only the one that adds it gets true.
		synchronized (activelyIndexingEngines) {
			
			if (activelyIndexingEngines.contains(name)) {
				okayToStartIndexing = false;
			} else {
				activelyIndexingEngines.add(name);
				okayToStartIndexing = true;
			}
			
		}
		
		return okayToStartIndexing;
	}
	
	private static final boolean isIndexing(SearchEngine<?,?> engine) {
		synchronized(activelyIndexingEngines) {
			return activelyIndexingEngines.contains(engine.getName());
		}
	}
	
	private static final void endIndexing(SearchEngine<?,?> engine) {
		
		String name = engine.getName();
		final boolean removed;
		
		synchronized(activelyIndexingEngines) {
			removed = activelyIndexingEngines.remove(name);
		}
		
		// Logs a warning instead of failing when the name was not registered.
		if (removed == false) {
			Debug.logWarning("A call was made to unregister the indexer for the " + name + " "
				+ "search engine, but it was not currently running.");
		}
		
	}
	
	private static final IndexerRequestTask getIndexer(SearchEngine<?, ?> engine, Context context) {
		return new IndexerRequestTask(engine);
	}

	@Override
	protected final void process(SearchEngine<?, ?> engine) {
		
		// A non-super user only causes a warning; the run goes on as that user, whose read rights
		// then decide what includeInIndex lets through.
		if (context.getUser().isSuper() == false) {
			Debug.logWarning("The external search engine index updater is being run as " + context.getUser() + " instead of the built-in \"(super)\" user account.");
		}
		// A new task is built on every call, so each run gets its own start time in its id, and
		// process returns without waiting for the indexing thread.
		context.getSdkFactory().createRequestTaskThread(context, getIndexer(engine, context), null).start();
	}

	@Override
	protected final Predicate<? super SearchEngine<?, ?>> getFilter() {
		return READY_TO_INDEX;
	}
	
}
