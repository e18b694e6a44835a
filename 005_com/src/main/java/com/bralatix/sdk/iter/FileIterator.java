package com.bralatix.sdk.iter;

import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.file.ComputedFileCollectionStats;
import com.bralatix.sdk.file.FileCollectionStats;

import java.util.NoSuchElementException;

/**
 * An {@link java.util.Iterator} whose {@link com.bralatix.sdk.File} objects are
 * presented in some {@link com.bralatix.sdk.FileRequest sort-order},
 * and that provides some extra properties based on returned file results.
 */
public interface FileIterator extends TractionIterator<File> {

	/**
	 * An instance which contains no files, does not provide a sort order, etc.
	 */
	public static final FileIterator EMPTY = new FileIterator() {

		@Override
		public final int size() {
			// Overrides the default, which would count elements through copy(), with the known
			// answer of zero.
			return 0;
		}
		
		@Override
		public final boolean isEmpty() {
			return true;
		}

		@Override
		public final void reset() {
			return;
		}

		@Override
		public final boolean hasNext() {
			return false;
		}

		@Override
		public final File next() {
			throw new NoSuchElementException();
		}

		@Override
		public final void remove() {
			// Unlike the empty label-usage iterator, remove() here throws instead of doing
			// nothing.
			throw new UnsupportedOperationException();
		}

		@Override
		public final boolean hadMoreResults() {
			return false;
		}

		@Override
		public final FileRequest.SortOrder getSortOrder() {
			return FileRequest.SortOrder.NONE;
		}

		@Override
		public final FileRequest.DirectorySortOption getDirectorySortOption() {
			return FileRequest.DirectorySortOption.NONE;
		}

		@Override
		public final FileCollectionStats getChunkStatistics() {
			// A new stats object is built on every call rather than shared, so callers never hold
			// the same instance.
			return new ComputedFileCollectionStats(0, 0, 0.0);
		}

		@Override
		public final FileCollectionStats getStatistics() {
			return new ComputedFileCollectionStats(0, 0, 0.0);
		}

		@Override
		public final FileIterator copy() {
			// The empty instance has no state to advance, so returning this is equivalent to a
			// copy.
			return this;
		}
	};

	/**
	 * Returns the next file. <b>Callers should always check
	 * {@link #hasNext()} <em>prior</em> to invoking this method</b>.
	 * 
	 * @return the next file
	 */
	public default File nextFile() {
		// Throws NoSuchElementException on the EMPTY instance, because it delegates to next().
		return next();
	}

	public boolean hadMoreResults();

	/**
	 * @return the sort order for file results returned by this iterator. <b>May
	 *         return </b> {@link FileRequest.SortOrder#NONE} if results have no defined
	 *         order
	 * @empty.result {@link FileRequest.SortOrder#NONE}
	 */
	public FileRequest.SortOrder getSortOrder();

	public FileRequest.DirectorySortOption getDirectorySortOption();

	public FileCollectionStats getChunkStatistics();

	public FileCollectionStats getStatistics();

	/**
	 * Obtains a {@link FileIterator} instance iterating the same underlying
	 * data as this instance.
	 * 
	 * @return an instance iterating the same data as this instance
	 */
	@Override
	public FileIterator copy();
}
