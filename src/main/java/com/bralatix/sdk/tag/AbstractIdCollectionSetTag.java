/*
 * Adapts an IdCollectionSet to the collections loop: the subclass supplies the set, and the set's
 * getIdCollections iterator drives the loop.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.sdl.Scope;

public abstract class AbstractIdCollectionSetTag extends AbstractCIdCollectionsTag {
    public AbstractIdCollectionSetTag(Configuration config) {
        super(config);
    }

    protected abstract IdCollectionSet getCollectionSet(Scope scope);

    @Override
    protected final CIdCollectionIterator getCollections(Scope scope) {
        // getCollectionSet must not return null, or this throws NullPointerException.
        return getCollectionSet(scope).getIdCollections();
    }

}
