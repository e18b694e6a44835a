/*
 * Supplies the user's IdCollectionSet to AbstractIdCollectionSetTag by overriding its
 * getCollectionSet hook.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractIdCollectionSetTag;

final public class CJournalRequest_User_collections extends AbstractIdCollectionSetTag
{

    public CJournalRequest_User_collections(Configuration config)
    {
        super(config);
    }

    @Override
	protected final IdCollectionSet getCollectionSet(Scope scope)
    {
        // The collections are looked up with the scope's context inside the lambda, and null is
        // passed as the default object.
        return getObjectWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().getUser().getIdCollections(scope.getContext()), null);
    }

}
