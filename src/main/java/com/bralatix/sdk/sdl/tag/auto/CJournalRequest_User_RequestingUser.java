/*
 * Boolean tag that reports whether the current journal request's user is the requesting user,
 * judged with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_User_RequestingUser
        extends com.bralatix.sdk.sdl.tag.lang.BooleanTag
{

    public CJournalRequest_User_RequestingUser(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    public final boolean isTrue(com.bralatix.sdk.sdl.Scope pScope)
    {
        // The context and the request are both read from the scope when the helper runs the
        // lambda, with false as the helper's third argument.
        return isTrueWithDefaultErrorHandling(
                pScope,
                () -> pScope.getCurrentJournalRequest().getUser().isRequestingUser(pScope.getContext()),
                false);
    }
}
