/*
 * Boolean tag that reports whether the current journal request's target user has a profile entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_TargetUser_hasprofileentry
        extends com.bralatix.sdk.sdl.tag.lang.BooleanTag
{

    public CJournalRequest_TargetUser_hasprofileentry(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    public final boolean isTrue(com.bralatix.sdk.sdl.Scope pScope)
    {
        // Each call reads the target user from the scope again, and false goes to the helper as
        // its third argument.
        return isTrueWithDefaultErrorHandling(
                pScope,
                () -> pScope.getCurrentJournalRequest().getTargetUser().hasProfileEntry(),
                false);
    }
}
