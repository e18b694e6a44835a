package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * Works like ITEMS but returns any summary items on an entry.
 */
public final class SummaryItems extends Items {
    public SummaryItems(Configuration config) {
        super(config);
    }

    /**
     * Returns the summary items for an {@link Entry}.
     * 
     * @see com.bralatix.sdk.sdl.tag.Items#getEntryItems
     *      (com.bralatix.sdk.sdl.Scope,
     *      com.bralatix.sdk.Entry)
     */
    @Override
    protected ItemIterator getEntryItems(final Scope scope, final Entry curentry) {
        // Differs from Items only in taking the entry's summary items instead of all of its items.
        return curentry.getSummaryItems();
    }
}
