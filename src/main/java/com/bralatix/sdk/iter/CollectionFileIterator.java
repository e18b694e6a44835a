/*
 * Iterates a fixed set of files for a FileRequest while carrying statistics for the whole result
 * and for this chunk. The sort order and directory sort option are read from the request rather
 * than stored. When iteration runs out and hadMore is set, hasNext marks the request as having
 * more results, so the request learns of truncation only once a caller exhausts the iterator.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.file.ComputedFileCollectionStats;
import com.bralatix.sdk.file.FileCollectionStats;

import java.util.Iterator;
import java.util.Objects;

/**
 * Class for iterating over a collection of Files
 */
public final class CollectionFileIterator extends GenericTractionIterator<File>
        implements FileIterator {


    public static final CollectionFileIterator createInstanceForAllResults(
            final FileRequest<?> request, final Iterable<? extends File> files) {
        final ComputedFileCollectionStats.Builder allStatsBuilder
                = ComputedFileCollectionStats.builder();
        // The stats builder is the Consumer here, so every file is counted before iteration
        // starts; the iterable is walked once now and again when iterated.
        files.forEach(allStatsBuilder);
        final FileCollectionStats allStats = allStatsBuilder.build();
        // Every result is present, so nothing more exists and the chunk statistics equal the
        // totals.
        final boolean hadMore = false;
        return new CollectionFileIterator(request, files, allStats, allStats,
                hadMore);
    }



    private final Iterable<? extends File> files;
    private final FileRequest<?> request;
    private final FileCollectionStats allStats;
    private final FileCollectionStats chunkStats;
    private final boolean hadMore;
    /**
     * The only mutable field; reset either rewinds it or replaces it.
     */
    private Iterator<? extends File> iter;


    public CollectionFileIterator(final FileRequest<?> request,
            final Iterable<? extends File> files, 
            final FileCollectionStats allStats,
            final FileCollectionStats chunkStats,
            final boolean hadMore) {
        super();
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(files, "files");
        this.request = request;
        this.files = files;
        this.allStats = allStats;
        this.chunkStats = chunkStats;
        this.hadMore = hadMore;
        // On construction iter is still null, so this reset takes the else branch and creates the
        // first iterator.
        reset();
    }


    @Override
    public final void reset() {
        // A current iterator that can reset itself is rewound in place; a plain Iterator is
        // replaced by a fresh one from files.
        if (iter instanceof TractionIterator<?>) {
            ((TractionIterator<?>) iter).reset();
        }
        else {
            iter = files.iterator();
        }
    }


    @Override
    public final boolean hasNext() {
        if (iter.hasNext()) {
            return true;
        }
        // The flag is set each time hasNext returns false, not just once.
        if (hadMore) {
            request.setHadMoreResults();
        }
        return false;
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
        return request.getSortOrder();
    }


    @Override
    public final FileRequest.DirectorySortOption getDirectorySortOption() {
        return request.getDirectorySortOption();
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
        // Shares the files, request and statistics; the constructor's reset gives the new instance
        // its own iterator.
        return new CollectionFileIterator(request, files, allStats, chunkStats,
                hadMore);
    }

}
