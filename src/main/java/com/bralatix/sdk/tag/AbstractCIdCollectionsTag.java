/*
 * Loop tag over CIdCollection values: getValues wraps the outer scope in a provider whose
 * iterator() defers to the subclass's getCollections, and modifyScope makes each looped value the
 * scope's current CIdCollection.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

public abstract class AbstractCIdCollectionsTag extends IteratorLoopTag<CIdCollection, AbstractCIdCollectionsTag.CIdCollectionIteratorProvider> {
    /**
     * Wrapper for the collection iterator which can be used as a java Iterable for a "for" loop.
     */
    public final class CIdCollectionIteratorProvider implements Iterable<CIdCollection> {
        /**
         * Always the outer scope given to getValues, never the local scope, so getCollections
         * resolves against the outer scope.
         */
        private final Scope scope;

        private CIdCollectionIteratorProvider(Scope scope) {
            this.scope = scope;
        }

        @Override
        public final CIdCollectionIterator iterator() {
            // Nothing is cached; each iterator() call asks getCollections again.
            return getCollections(scope);
        }
    }


    public AbstractCIdCollectionsTag(Configuration config) {
        super(config);
    }
    protected abstract CIdCollectionIterator getCollections(Scope scope);

    @Override
    protected final CIdCollectionIteratorProvider getValues(final Scope scope, final Scope localScope) {
        return new CIdCollectionIteratorProvider(scope);
    }

    @Override
    protected void modifyScope(final Scope scope, CIdCollectionIteratorProvider values, final CIdCollection value, final int loopCounter) {
        scope.setCurrent(CIdCollection.class, value);
    }

}
