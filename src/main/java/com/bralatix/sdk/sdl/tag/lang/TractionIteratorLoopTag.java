package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * A TractionIterator-returning abstract implementation of the IteratorLoopTag.
 * <p>
 * Simply implement the abstract {@link #getTractionIterator(Scope, Scope)} method;
 * the iterator is wrapped in a {@link TractionIterator.Provider}.
 *
 * @param <E> the element type returned by the TractionIterator
 * @param <I> the implementation type of the TractionIterator
 */
public abstract class TractionIteratorLoopTag<E, I extends TractionIterator<E>>  extends IteratorLoopTag<E, TractionIterator.Provider<E, I>> {

    public TractionIteratorLoopTag(Configuration config) {
        super(config);
    }

    @Override
    protected final TractionIterator.Provider<E, I> getValues(Scope scope, Scope evalScope) {
        // Each evaluation wraps a fresh iterator from the subclass, so iterators are not shared
        // between loop runs.
        return new TractionIterator.Provider<E, I>(getTractionIterator(scope,evalScope));
    }

    /**
     * Get a new TractionIterator over the relevant data for the loop.
     * @param scope the current scope
     * @param evalScope the scope the loop body is evaluated in
     * @return the iterator to loop over
     */
    protected abstract I getTractionIterator(Scope scope, Scope evalScope);
}
