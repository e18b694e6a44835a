package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 *  Abstract implementation to execute its children once for each object
 *  of the iterable that getValues() returns.
 *
 * @param <T> the type of an element from the iterator
 *
 */
@Beta
public abstract class SimpleIteratorLoopTag<T> extends IteratorLoopTag<T, Iterable<? extends T>> {

    /**
     * Narrows the loop's value type to any Iterable of T, so subclasses return plain collections.
     */
    public SimpleIteratorLoopTag(Configuration config) {
        super(config);
    }

    @Override
    protected abstract Iterable<? extends T> getValues(Scope current, Scope eval);
}
