package com.bralatix.sdk.iter;

import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.file.ComputedFileCollectionStats;
import com.bralatix.sdk.file.FileCollectionStats;

import java.util.Iterator;
import java.util.Objects;

/**
 * A file iterator for a collection of {@link File}s.
 */
public final class CollectionFileIterator extends GenericTractionIterator<File> implements FileIterator {

	/**
	 * Creates an instance where {@link #getStatistics()}
	 * includes statistics for all iterated results.
	 * 
	 * <strong>Warning</strong>: care should be taken with
	 * this method to avoid iterating through files
	 * more than once before using this iterator. You
	 * should only use this method if there's no extra
	 * overhead involved when re-iterating the collection.
	 * 
	 * @param files The files to iterate through. Never {@code null}.
	 * @param sortOrder The file sort order. Never {@code null}.
	 * @param directorySortOption The directory sort option. Never {@code null}.
	 * @return a new instance of this class.
	 */
	public static final CollectionFileIterator createInstanceForAllResults(
			Iterable<? extends File> files,
			FileRequest.SortOrder sortOrder,
			FileRequest.DirectorySortOption directorySortOption
			) {
		// Iterates over every file once up front to build the statistics, so the Iterable must
		// allow more than one pass: one here and one for the actual iteration.
		ComputedFileCollectionStats.Builder allStatsBuilder = ComputedFileCollectionStats.builder();
		files.forEach(allStatsBuilder);
		FileCollectionStats allStats = allStatsBuilder.build();
		// The same statistics serve for both the whole result and the chunk, and hadMore is false
		// because the collection holds every result.
		return new CollectionFileIterator(files,sortOrder,directorySortOption,allStats,allStats,false);
	}
	
	// ------------------------
	// Instance
	// ------------------------

	private final Iterable<? extends File> files;
	private final FileRequest.SortOrder sortOrder;
	private final FileRequest.DirectorySortOption directorySortOption;
	private final FileCollectionStats allStats;
	private final FileCollectionStats chunkStats;
	private final boolean hadMore;
	
	private Iterator<? extends File> iter;
	
	/**
	 * 
	 * @param files The files to iterate through. Never {@code null}.
	 * @param sortOrder The file sort order. Never {@code null}.
	 * @param directorySortOption The directory sort option. Never {@code null}.
	 * @param allStats The aggregated statistics for all iterated results. May be null.
	 * @param chunkStats The aggregated statistics for the current chunk of results. May be null.
	 * @param hadMore Whether the original query returned a chunk of results in which
	 * more results remain.
	 */
	public CollectionFileIterator(
			Iterable<? extends File> files,
			FileRequest.SortOrder sortOrder,
			FileRequest.DirectorySortOption directorySortOption,
			FileCollectionStats allStats,
			FileCollectionStats chunkStats,
			boolean hadMore) {
		Objects.requireNonNull(files, "files");
		Objects.requireNonNull(sortOrder, "sort order");
		Objects.requireNonNull(sortOrder, "directory sort option");
		this.files = files;
		this.sortOrder = sortOrder;
		// May be null, since only the sort order and the files are checked for null above.
		this.directorySortOption = directorySortOption;
		this.allStats = allStats;
		this.chunkStats = chunkStats;
		this.hadMore = hadMore;
		// Sets up the first iterator, so hasNext() can be called right after construction.
		reset();
	}

	/**
	 * Resets in place when the current iterator is itself a TractionIterator. Otherwise a fresh
	 * iterator is taken from the Iterable, which starts iteration over again.
	 */
	@Override
	public final void reset() {
		if (iter instanceof TractionIterator<?>) {
			((TractionIterator<? extends File>) iter).reset();
		}
		else {
			iter = files.iterator();
		}
	}
	
	@Override
	public final boolean hasNext() {
		return iter.hasNext();
	}
	
	@Override
	public final File next() {
		return iter.next();
	}
	
	@Override
	public final boolean hadMoreResults() {
		return hadMore;
	}

	@Override
	public final FileRequest.SortOrder getSortOrder() {
		return sortOrder;
	}
	
	@Override
	public final FileRequest.DirectorySortOption getDirectorySortOption() {
		return directorySortOption;
	}

	@Override
	public final FileCollectionStats getChunkStatistics() {
		return chunkStats;
	}

	@Override
	public final FileCollectionStats getStatistics() {
		return allStats;
	}

	@Override
	public final FileIterator copy() {
		// The copy gets a fresh iterator from the same files and shares the statistics objects, so
		// no statistics are recomputed.
		return new CollectionFileIterator(files,sortOrder,directorySortOption,allStats,chunkStats,hadMore);
	}
	
}
