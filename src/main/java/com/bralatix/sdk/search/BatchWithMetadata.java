package com.bralatix.sdk.search;

import com.bralatix.sdk.util.log.Debug;

/**
 * A batch containing metadata for add or update.
 */
public abstract class BatchWithMetadata extends BatchWithDocuments
{
	protected BatchWithMetadata(DocumentStatus status, int maxdocs)
	{
		this(null, status, maxdocs);
	}
	protected BatchWithMetadata(String id, DocumentStatus status, int maxdocs)
	{
		super(id, status, maxdocs);
	}
	@Override
	public final boolean isFull()
	{
		if (isDocumentCountMaxed())
		{
			Debug.extsearch.println("Batch is full: ", this);
			return true;
		}
		return false;
	}

	/**
	 * Metadata batches never add to pending byte totals, so only content batches count toward the
	 * byte limits.
	 */
	@Override
	public final long getByteSize()
	{
		return 0L;
	}
	
	/**
	 * Attempts to add a document to this batch.
	 * @param document The document.
	 * @param trackedId The internal ID of the document.
	 * @return True if the document was added.
	 */
	public final boolean addDocument(Document document, TrackedDocumentId trackedId)
	{
		if (addDocument(trackedId))
		{
			addDocumentToSharedData(document);
			return true;
		}
		return false;
	}
	private final boolean addDocument(TrackedDocumentId trackedId)
	{
		if (canAddDocument())
		{
			ids.add(trackedId);
			return true;
		}
		Debug.extsearch.println("Batch is full on add: ", this);
		return false;
	}
	/**
	 * Unlike content batches, the only limit is document count; there is no first-document
	 * exception and no separate-indexing case.
	 */
	private final boolean canAddDocument()
	{
		// Check the document count limit.
		if (getDocumentCount() + 1 > maxDocCount)
		{
			return false;
		}
		return true;
	}
}
