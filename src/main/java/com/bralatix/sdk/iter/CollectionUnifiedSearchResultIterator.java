/*
 * Iterates a fixed Iterable of unified search results and carries the result limit requested for
 * the source, which copy passes on unchanged.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.search.unified.UnifiedSearchResult;

public final class CollectionUnifiedSearchResultIterator<T> extends TractionCollectionIterator<UnifiedSearchResult<? extends T>> implements UnifiedSearchResultIterator<T> {

    private final int maxRequested;
    
    public CollectionUnifiedSearchResultIterator(Iterable<? extends UnifiedSearchResult<? extends T>> collection, int maxRequested) {
        super(collection);
        this.maxRequested = maxRequested;
    }

    public final boolean lastResultSourceHadMoreResults() {
        // Returns false for every instance, whatever the collection holds or the limit is.
        return false;
    }

    /**
     * The limit on the number of results requested for the source.
     *
     */
    public final int getMaxRequested() {
        // Only reported; iteration here does not cut the collection at this limit.
        return maxRequested;
    }

    @Override
    public final UnifiedSearchResultIterator<T> copy() {
        return new CollectionUnifiedSearchResultIterator<T>(results, maxRequested);
    }

    
}
