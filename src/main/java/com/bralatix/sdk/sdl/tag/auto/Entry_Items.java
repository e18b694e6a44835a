/*
 * Supplies an iterator over the current entry's items to the items-tag base class, which drives
 * the iteration.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.AbstractItemsTag;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Entry#getItems()}.
 */
public final class Entry_Items extends AbstractItemsTag {
    
    public Entry_Items(Configuration config) {
        super(config);
    }

    @Override
	protected final ItemIterator getItemIterator(Scope scope) {
        // The entry lookup runs only when the helper calls the lambda, and null is handed over as
        // the fallback value.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getItems(), null);
    }
    
}
