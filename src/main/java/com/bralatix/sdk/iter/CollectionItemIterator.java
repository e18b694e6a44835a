/*
 * Iterates items from any Iterable through TractionCollectionIterator; copy wraps the same results
 * in a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Item;

public class CollectionItemIterator extends TractionCollectionIterator<Item>
        implements ItemIterator {
    
    
    public CollectionItemIterator(final Iterable<? extends Item> items) {
        super(items);
    }
    
    
    @Override
    public final ItemIterator copy() {
        return new CollectionItemIterator(results);
    }

    
}
