package com.bralatix.sdk.iter;

import com.bralatix.sdk.User;

/**
 * Implementation of {@link TractionIterator} which used to iterate over a list of
 * {@link User} objects.
 *
 */
public class CollectionUserIterator extends TractionCollectionIterator<User> implements UserIterator {
    
    
    public CollectionUserIterator(Iterable<? extends User> list) {
        super(list);
    }

    @Override
    public final UserIterator copy() {
        // The copy wraps the same iterable, so it sees the same users.
        return new CollectionUserIterator(results);
    }

}
