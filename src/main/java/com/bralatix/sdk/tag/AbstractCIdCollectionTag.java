/*
 * Boolean scope tag that succeeds only when the subclass finds a CIdCollection, which it then
 * publishes as the scope's current CIdCollection for nested content.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractCIdCollectionTag extends BooleanScopeTag {
    public AbstractCIdCollectionTag(Configuration info) {
        super(info);
    }


    protected abstract CIdCollection getCollection(Scope scope);

    @Override
    public final boolean isTrue(Scope scope) {
        CIdCollection collection = getCollection(scope);
        // A null collection returns false and leaves the scope untouched.
        if (collection != null) {
            scope.setCurrent(CIdCollection.class, collection);
            return true; // everything passed, return true;
        } else {
            return false;
        }

    }

}
