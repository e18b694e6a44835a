/*
 * Boolean tag that reports isTractionManagedAccount for the current journal request's target user.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_TargetUser_TractionManagedAccount
        extends com.bralatix.sdk.sdl.tag.lang.BooleanTag
{

    public CJournalRequest_TargetUser_TractionManagedAccount(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    public final boolean isTrue(com.bralatix.sdk.sdl.Scope pScope)
    {
        // No state is held here, so every evaluation reads the request and the user from the scope
        // again and passes false as the helper's third argument.
        return isTrueWithDefaultErrorHandling(
                pScope,
                () -> pScope.getCurrentJournalRequest().getTargetUser().isTractionManagedAccount(),
                false);
    }
}
