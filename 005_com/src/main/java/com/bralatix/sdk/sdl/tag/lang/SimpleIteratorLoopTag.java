package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.Scope;

/**
 * Simple version of {@link IteratorLoopTag} which uses Iterable.
 * 
 * @param <T> type of values to iterate over.
 */
@Beta
public abstract class SimpleIteratorLoopTag<T> extends IteratorLoopTag<T, Iterable<? extends T>> {
    /**
     * Any Iterable of a subtype of T is accepted, so a List of a subclass works directly.
     */
    @Override
    protected abstract Iterable<? extends T> getValues(Scope scope, Scope loopScope);
}
