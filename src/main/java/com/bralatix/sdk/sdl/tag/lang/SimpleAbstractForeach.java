package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Un-opinionated superclass for tags that loop over the elements of an
 * iterable source.
 *
 * @param <T> the element type in the source iterable collection
 */
@Beta
public abstract class SimpleAbstractForeach<T> extends AbstractForeach<Iterable<T>,T> {

    /**
     * Fixes the source type to an Iterable of the element type, so subclasses only supply
     * getSource.
     */
    public SimpleAbstractForeach(Configuration config) {
        super(config);
    }
    
    /**
     * Returns the source iterable for the tag.
     *
     * @return an iterable collection of content objects
     */
    @Override
    public abstract Iterable<T> getSource(Scope scope);
}
