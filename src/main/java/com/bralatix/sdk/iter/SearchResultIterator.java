/*
 * Declares an iterator over SearchResult values that also exposes a result count and offset, and
 * converts to entry or attachment iterators using the given requests.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.search.SearchResult;

public interface SearchResultIterator<R> extends TractionIterator<SearchResult<R>>
{
	public long getResultCount();
	public long getOffset();
	public EntryIterator toEntryIterator(CJournalRequest jrequest);
	public AttachmentIterator toAttachmentIterator(CJournalRequest jrequest, FileRequest<Attachment> frequest);
	@Override public abstract SearchResultIterator<R> copy();
}
