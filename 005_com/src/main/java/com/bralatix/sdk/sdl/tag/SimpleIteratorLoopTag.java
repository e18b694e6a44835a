/*
 * Fixes IteratorLoopTag's value source to an Iterable of T, so each concrete subclass need only
 * build that Iterable from the given Scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.Scope;

@Beta
public abstract class SimpleIteratorLoopTag<T> extends IteratorLoopTag<T, Iterable<? extends T>> {

    public SimpleIteratorLoopTag() {
        
    }
    
    /**
     * Subclasses must implement this, returning values whose element type is T or a subtype.
     */
    @Override
    protected abstract Iterable<? extends T> getValues(Scope scope);
    
}
