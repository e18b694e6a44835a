/*
 * Boolean tag that reports whether the current journal request's target user is the requesting
 * user, judged with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_TargetUser_RequestingUser
        extends com.bralatix.sdk.sdl.tag.lang.BooleanTag
{

    public CJournalRequest_TargetUser_RequestingUser(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    public final boolean isTrue(com.bralatix.sdk.sdl.Scope pScope)
    {
        // The context is fetched from the scope inside the lambda, so it reflects the scope at the
        // moment the helper runs it.
        return isTrueWithDefaultErrorHandling(
                pScope,
                () -> pScope.getCurrentJournalRequest().getTargetUser().isRequestingUser(pScope.getContext()),
                false);
    }
}
