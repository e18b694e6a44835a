/*
 * Supplies AbstractItemsTag with an iterator over the current entry's summary items, obtained
 * inside the inherited object helper with null as its last argument, so the base tag walks and
 * renders the items.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.AbstractItemsTag;

public final class Entry_SummaryItems extends AbstractItemsTag {

    public Entry_SummaryItems(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected ItemIterator getItemIterator(Scope scope) {
        return getObjectWithDefaultErrorHandling(scope,
                () -> scope.getCurrentEntry().getSummaryItems(),
                null);
    }

}
