package com.bralatix.sdk.iter;

import com.bralatix.sdk.User;

import java.util.function.Predicate;

/**
 * Implementation of {@link TractionIterator} which filters out {@link User}s according
 * to its filter function.
 *
 */
public final class FilteringUserIterator extends FilteringTractionIterator<User, UserIterator> implements UserIterator {

    
    public FilteringUserIterator(UserIterator wrap, Predicate<? super User> filter) {
        super(wrap, filter);
    }

    @Override
    public final UserIterator copy() {
        // The copy wraps its own copy of the wrapped iterator, so each filter consumes users independently.
        return new FilteringUserIterator(this.wrap.copy(), this.filter);
    }

    
}
