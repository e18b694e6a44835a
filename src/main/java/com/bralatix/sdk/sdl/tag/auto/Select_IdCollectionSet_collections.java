/*
 * Supplies the collection set that the inherited collection dropdown renders, taking it from the
 * scope's current collection set.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectCollection;

/**
 * Output the html for dropdown of collections.
 */
public final class Select_IdCollectionSet_collections extends SelectCollection {

    public Select_IdCollectionSet_collections(Configuration config) {
        super(config);
    }
    
    @Override
    protected IdCollectionSet getCollectionSet(Scope scope) {
        // Null is passed as the default object for the helper's error handling.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentCollectionSet(), null);
    }
 
} // end class Select_IdCollectionSet_collections
