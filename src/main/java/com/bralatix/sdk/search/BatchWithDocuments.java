package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A batch whose document objects live in the context's shared data under a key derived from the
 * batch ID, while only tracked IDs are held in the batch itself.
 */
public abstract class BatchWithDocuments extends Batch
{
	private static final class DocumentCollection implements Iterable<Document>
	{
		private final ArrayList<Document> documents =
				new ArrayList<>();
		public final void add(Document document)
		{
			this.documents.add(document);
		}
		@Override
		public final @Nonnull Iterator<Document> iterator()
		{
			return this.documents.iterator();
		}
	}
	
	protected BatchWithDocuments(DocumentStatus status, int maxdocs)
	{
		this(null, status, maxdocs);
	}
	protected BatchWithDocuments(String id, DocumentStatus status, int maxdocs)
	{
		super(id, status, maxdocs);
	}
	/**
	 * Removes a document from the batch and calls
	 * {@link DocumentTracker#skip} for each of its IDs that were still in the batch.
	 * @param tracker The tracker.
	 * @param document The document to remove.
	 * @throws SearchEngineDocumentTrackerModificationException if a document within the batch cannot be modified
	 *         using the provided tracker. In such a case, a warning should be logged (and the failure is not so
	 *         severe that an exception really should be thrown).
	 */
	public final void onInvalidDocument(DocumentTracker tracker, Document document)
		throws SearchEngineDocumentTrackerModificationException
	{
		for (TrackedDocumentId id : TrackedDocumentId.createInstances(document))
		{
			onInvalidDocument(tracker, id);
		}
	}
	
	/**
	 * Removes a document from the batch and calls
	 * {@link DocumentTracker#skip} if the ID was still in the batch.
	 * @param tracker The tracker.
	 * @param trackedId The unique document identifier.
	 * @throws SearchEngineDocumentTrackerModificationException if a document within the batch cannot be modified
	 *         using the provided tracker. In such a case, a warning should be logged (and the failure is not so
	 *         severe that an exception really should be thrown).
	 */
	public final void onInvalidDocument(DocumentTracker tracker, TrackedDocumentId trackedId)
		throws SearchEngineDocumentTrackerModificationException
	{
		// The tracker is called only if the ID was still in the batch, so repeated calls for one
		// ID skip it once.
		if (ids.remove(trackedId))
		{
			Debug.extsearch.println("*** skipping ", trackedId, " ***");
			tracker.skip(trackedId, i18n.core("extsearch_index_error_message_missing_file"));
		}
	}
	
	/**
	 * Removes a document from the batch and calls
	 * {@link DocumentTracker#setStatus(TrackedDocumentId, DocumentStatus, String)}
	 * with the calculated error status set by the subclass implementation. 
	 * @param tracker The tracker.
	 * @param document The document to remove.
	 * @param e The error.
	 * @throws SearchEngineDocumentTrackerModificationException if a document within the batch cannot be modified
	 *         using the provided tracker. In such a case, a warning should be logged (and the failure is not so
	 *         severe that an exception really should be thrown). 
	 */
	public final void onDocumentIndexError(DocumentTracker tracker, Document document, Exception e)
		throws SearchEngineDocumentTrackerModificationException
	{
		for (TrackedDocumentId id : TrackedDocumentId.createInstances(document))
		{
			onDocumentIndexError(tracker, id, e);
		}
	}
	
	/**
	 * Removes a document from the batch and calls
	 * {@link DocumentTracker#setStatus(TrackedDocumentId, DocumentStatus, String)}
	 * with the calculated error status set by the subclass implementation. 
	 * @param tracker The tracker.
	 * @param trackedId The unique document identifier.
	 * @param e The error.
	 * @throws SearchEngineDocumentTrackerModificationException if a document within the batch cannot be modified
	 *         using the provided tracker. In such a case, a warning should be logged (and the failure is not so
	 *         severe that an exception really should be thrown). 
	 */
	public final void onDocumentIndexError(DocumentTracker tracker, TrackedDocumentId trackedId, Exception e)
		throws SearchEngineDocumentTrackerModificationException
	{
		// As with skip, a second error for the same ID, or one already removed, does nothing.
		if (ids.remove(trackedId))
		{
			Debug.logWarning(
					new StringBuilder()
					.append("An unexpected error was encountered attempting to index the document ")
					.append(trackedId)
					.append(": ")
					.append(e.getMessage()).toString());
			tracker.setStatus(trackedId, getErrorStatus(), getSaveMessage(e));
		}
	}

	/**
	 * @param ctx The context holding the shared data.
	 * @return The documents added to this batch.
	 */
	public final Iterable<Document> getDocuments(Context ctx)
	{
		// The documents live in the context where they were added, so a different context may
		// return nothing for this batch.
		return ctx.getSharedData().get(getDocumentsSharedDataKey(), DocumentCollection.class);
	}
	protected final void copyTo(BatchWithDocuments other)
	{
		// Copies only IDs; documents stay in shared data under the ID-derived key, which the
		// converted batch shares because it keeps the same ID.
		other.ids.addAll(this.ids);
	}
	protected final void addDocumentToSharedData(Document document)
	{
		document.getContext().getSharedData()
			.getOrCreateAndPut(getDocumentsSharedDataKey(), DocumentCollection.class, DocumentCollection::new)
			.add(document);
	}
	private final String getDocumentsSharedDataKey()
	{
		// The key depends only on the batch ID, so two batches with one ID in the same context
		// share one document collection.
		return new StringBuilder().append("indexer__documents_:").append(getId()).toString();
	}
}
