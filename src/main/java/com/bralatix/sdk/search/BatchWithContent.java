package com.bralatix.sdk.search;

import com.bralatix.sdk.util.log.Debug;

/**
 * A batch limited by both document count and total bytes. Its byte size counts only documents
 * accepted through addDocument.
 */
public abstract class BatchWithContent extends BatchWithDocuments
{
	protected final long maxTotalByteSize;
	protected final long maxSingleDocumentSize;
	/**
	 * Volatile so readers such as getPendingBytes see the latest size. The increment in
	 * addDocument is not atomic, so concurrent adds to one batch are not supported.
	 */
	private volatile long byteSize = 0;
	
	protected BatchWithContent(DocumentStatus status, int maxdocs, long maxTotalByteSize, long maxSingleDocumentSize)
	{
		this(null, status, maxdocs, maxTotalByteSize, maxSingleDocumentSize);
	}
	protected BatchWithContent(String id, DocumentStatus status, int maxdocs, long maxTotalByteSize, long maxSingleDocumentSize)
	{
		super(id, status, maxdocs);
		this.maxTotalByteSize = maxTotalByteSize;
		this.maxSingleDocumentSize = maxSingleDocumentSize;
	}
	@Override
	public final boolean isFull()
	{
		// Full when either limit is reached. A batch that holds one oversized document reports
		// full at once.
		if (!isDocumentCountMaxed() && !isByteSizeMaxed())
		{
			// Good.
			return false;
		}
		Debug.extsearch.println("Batch is full: ", this);
		return true;
	}

	/**
	 * @return The size in bytes.
	 */
	@Override
	public final long getByteSize()
	{
		return byteSize;
	}
	
	/**
	 * @return True if the max byte size has been achieved or exceeded.
	 */
	public final boolean isByteSizeMaxed()
	{
		if (byteSize >= maxTotalByteSize)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Attempts to add a document to this batch. This can fail
	 * for a number of reasons specific to this batch. For example:
	 * <ul>
	 *  <li>The batch is <strong>already</strong> full. This can occur when
	 *      sending a specific batch for individual (sometimes called "atomic"
	 *      or "swapped") processing of a particular document.</li>
	 *  <li>The document size would exceed a limit.</li>
	 * </ul>
	 * @param document The document.
	 * @param trackedId The internal ID of the document.
	 * @param mustBeIndexedSeparately True if the document should only be individually added and
	 *        not batched.
	 * @return True if the document was added.
	 */
	public final boolean addDocument(Document document, TrackedDocumentId trackedId, boolean mustBeIndexedSeparately)
	{
		// The ID and size are recorded first, and the document goes into shared data only if
		// accepted, so a rejected document leaves no trace.
		if (addDocument(trackedId, mustBeIndexedSeparately, document.getApproximateByteSize()))
		{
			addDocumentToSharedData(document);
			return true;
		}
		return false;
	}
	protected final void copyTo(BatchWithContent other)
	{
		super.copyTo(other);
		other.byteSize = this.byteSize;
	}
	private final boolean addDocument(TrackedDocumentId trackedId,
			boolean mustBeIndexedSeparately,
			long docBytes)
	{
		if (canAddDocument(docBytes, mustBeIndexedSeparately))
		{
			ids.add(trackedId);
			byteSize += docBytes;
			if (mustBeIndexedSeparately)
			{
				Debug.extsearch.println("Batch file separately: ", trackedId);
				// Locks the batch at one document, so isDocumentCountMaxed and canAddDocument keep
				// further documents out.
				maxDocCount = 1;
			}
			return true;
		}
		Debug.extsearch.println("Batch is full on add: ", this);
		return false;
	}
	private final boolean canAddDocument(long docBytes, boolean mustBeIndexedSeparately)
	{
		// Always allow the first document (in theory unless it is beyond
		// one or more of the single limits).
		if (getDocumentCount() == 0)
		{
			// An empty batch accepts the first document if it fits the
			// single document size limit.
			if (docBytes <= maxSingleDocumentSize)
			{
				return true;
			}
			return false;
		}

		// Only reached when the batch already holds documents, so a document that needs its own
		// batch is refused here and must start a new one.
		if (mustBeIndexedSeparately)
		{
			// At least one doc in here, and this one should not be.
			return false;
		}

		// Check the document count limit.
		// This check affects ALL content-including batches.
		if (getDocumentCount() + 1 > maxDocCount)
		{
			return false;
		}
		
		// Check the size limit of the batch.
		// This check affects ALL content-including batches.
		if (byteSize + docBytes > maxTotalByteSize)
		{
			return false;
		}
		
		return true;
	}
}
