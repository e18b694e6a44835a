/*
 * Adds request-timeout and interrupt checks to a FileIterator: the inherited next() checks before
 * delegating, while the sort, statistics and more-results queries here go straight to the wrapped
 * iterator with no check.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.file.FileCollectionStats;

/**
 * A TractionIterator wrapper that checks for a request timeout or thread interrupt whenever
 * the next element is fetched.
 */
public final class RequestTimeoutFileIterator extends RequestTimeoutIterator<File, FileIterator>
	implements FileIterator
{
	public RequestTimeoutFileIterator(FileIterator wrap) { super(wrap); }
	@Override public final boolean hadMoreResults() { return wrap.hadMoreResults(); }
	@Override public final FileRequest.SortOrder getSortOrder() { return wrap.getSortOrder(); }
	@Override public final FileRequest.DirectorySortOption getDirectorySortOption() { return wrap.getDirectorySortOption(); }
	@Override public final FileCollectionStats getChunkStatistics() { return wrap.getChunkStatistics(); }
	@Override public final FileCollectionStats getStatistics() { return wrap.getStatistics(); }

	/**
	 * Wraps the inner copy again, so the copy keeps the timeout check on next() while advancing
	 * independently of this iterator.
	 */
	@Override
	public final FileIterator copy() { return new RequestTimeoutFileIterator(wrap.copy()); }
}
