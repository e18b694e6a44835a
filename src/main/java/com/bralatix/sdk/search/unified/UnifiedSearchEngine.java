/*
 * Runs a unified search query and returns an iterator over its results.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.iter.UnifiedSearchResultIterator;

@FunctionalInterface
public interface UnifiedSearchEngine {

    UnifiedSearchResultIterator<?> find(UnifiedSearchQuery query);
}
