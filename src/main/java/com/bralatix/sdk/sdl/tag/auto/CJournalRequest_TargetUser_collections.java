/*
 * Supplies the target user's id collection set, fetched with the scope's context, to the inherited
 * id-collection-set tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_TargetUser_collections
        extends com.bralatix.sdk.tag.AbstractIdCollectionSetTag
{

    public CJournalRequest_TargetUser_collections(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    protected final com.bralatix.sdk.IdCollectionSet getCollectionSet(com.bralatix.sdk.sdl.Scope pScope)
    {
        // The lookup is deferred to the inherited helper, and null is passed to the helper as its
        // third argument.
        return getObjectWithDefaultErrorHandling(
                pScope,
                () -> pScope.getCurrentJournalRequest().getTargetUser().getIdCollections(pScope.getContext()),
                null);
    }
}
