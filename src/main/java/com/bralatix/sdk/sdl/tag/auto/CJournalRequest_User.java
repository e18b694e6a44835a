/*
 * Supplies the current journal request's user, rather than its target user, to the inherited user
 * tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_User
        extends com.bralatix.sdk.tag.AbstractUserTag
{

    public CJournalRequest_User(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    protected final com.bralatix.sdk.User getUser(com.bralatix.sdk.sdl.Scope pScope)
    {
        // The helper receives the deferred lookup, with null as its third argument.
        return getObjectWithDefaultErrorHandling(
                pScope,
                () -> pScope.getCurrentJournalRequest().getUser(),
                null);
    }
}
