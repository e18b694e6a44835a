/*
 * Boolean tag that reports whether the current journal request's target user is super.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_TargetUser_Super
        extends com.bralatix.sdk.sdl.tag.lang.BooleanTag
{

    public CJournalRequest_TargetUser_Super(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    public final boolean isTrue(com.bralatix.sdk.sdl.Scope pScope)
    {
        // The lookup runs inside the inherited helper on every call, and false is the helper's
        // third argument.
        return isTrueWithDefaultErrorHandling(
                pScope,
                () -> pScope.getCurrentJournalRequest().getTargetUser().isSuper(),
                false);
    }
}
