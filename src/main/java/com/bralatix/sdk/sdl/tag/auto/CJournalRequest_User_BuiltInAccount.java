/*
 * Boolean tag that reports whether the current journal request's user is a built-in account.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_User_BuiltInAccount
        extends com.bralatix.sdk.sdl.tag.lang.BooleanTag
{

    public CJournalRequest_User_BuiltInAccount(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    public final boolean isTrue(com.bralatix.sdk.sdl.Scope pScope)
    {
        // The lookup is handed to the inherited helper together with false as its third argument.
        return isTrueWithDefaultErrorHandling(
                pScope,
                () -> pScope.getCurrentJournalRequest().getUser().isBuiltInAccount(),
                false);
    }
}
