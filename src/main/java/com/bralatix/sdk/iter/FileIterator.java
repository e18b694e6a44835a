/*
 * Declares an iterator of files that also reports whether more results existed, the sort and
 * directory options used, and statistics for the current chunk and for the whole result. EMPTY is
 * a shared instance without state that yields no files.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.file.FileCollectionStats;

import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

public interface FileIterator extends TractionIterator<File> {
    
    /**
     * EMPTY has no elements: next throws NoSuchElementException, remove is unsupported, both sort
     * options are NONE and both statistics are FileCollectionStats.EMPTY.
     */
    public static final FileIterator EMPTY = new FileIterator() {
        @Override
        public final void remove() {
            throw new UnsupportedOperationException();
        }
        @Override
        public final void reset() {
            // noop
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
        public final int size() {
            return 0;
        }

        @Override
        public final boolean isEmpty() {
            return true;
        }

        @Override
        public final FileIterator copy() {
            // With no state to copy or reset, returning itself serves as an equivalent copy.
            return this;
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
            return FileCollectionStats.EMPTY;
        }

        @Override
        public final FileCollectionStats getStatistics() {
            return FileCollectionStats.EMPTY;
        }
    };

    public boolean hadMoreResults();
    
    /**
     * Both option getters are marked non-null, so implementations return NONE rather than null
     * when no order applies, as EMPTY does.
     */
    public @Nonnull FileRequest.SortOrder getSortOrder();
    public @Nonnull FileRequest.DirectorySortOption getDirectorySortOption();
    
    public FileCollectionStats getChunkStatistics();
    public FileCollectionStats getStatistics();
    
    @Override
    public FileIterator copy();
}
