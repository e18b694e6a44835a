/*
 * Accepts documents for indexing and answers queries with an iterator over matching results.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.iter.UnifiedSearchResultIterator;

public interface UnifiedSearchIndex {
    void add(UnifiedSearchIndexingDocument<?> doc);

    UnifiedSearchResultIterator<?> find(UnifiedSearchQuery query);
}
