package com.bralatix.sdk.iter;

import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Implementation of {@link TractionIterator} which iterates over a {@link Collection}
 * of {@link ViewActionDisplay} objects.
 *
 */
public class CollectionViewActionDisplayIterator extends TractionCollectionIterator<ViewActionDisplay> implements ViewActionDisplayIterator {


    public CollectionViewActionDisplayIterator(Iterable<? extends ViewActionDisplay> viewActions) {
        super(viewActions);
    }

    @Override
    public final ViewActionDisplayIterator copy() {
        // The copy wraps the same iterable and yields the same view actions.
        return new CollectionViewActionDisplayIterator(results);
    }
    
    
}
