package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Context;

import java.util.Collections;
import java.util.Iterator;

/**
 * Suggests search queries that complete the query text a user has typed so far.
 */
public interface ContentSearchSuggester {

    /**
     * A suggester that never suggests anything.
     */
    public static final ContentSearchSuggester EMPTY = new ContentSearchSuggester() {
        @Override
        public final Iterator<ContentSearchSuggestion> getSuggestions(Context context, String query, int max) {
            return Collections.emptyIterator();
        }

        @Override
        public final String toString() {
            return "ContentSearchSuggester.EMPTY";
        }
    };

    /**
     * @param context The current context.
     * @param query The query text typed so far.
     * @param max The largest number of suggestions wanted.
     * @return At most {@code max} suggestions.
     */
    public Iterator<ContentSearchSuggestion> getSuggestions(Context context, String query, int max);
}
