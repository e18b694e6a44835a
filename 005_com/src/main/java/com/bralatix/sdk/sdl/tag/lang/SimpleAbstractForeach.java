package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.Scope;

/**
 * Simple extension of {@link AbstractForeach} whose source is of type {@link Iterable}.
 *
 * @param <T> the type of the elements in the iterable source
 */
@Beta
public abstract class SimpleAbstractForeach<T> extends AbstractForeach<Iterable<T>, T> {
    /**
     * Narrows the source type to Iterable so subclasses only supply the collection to loop over.
     */
    @Override
    public abstract Iterable<T> getSource(Scope scope);
}
