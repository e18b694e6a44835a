/*
 * Supplies the target user's profile, fetched with the scope's context, to the inherited user
 * profile tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_TargetUser_profile
        extends com.bralatix.sdk.tag.AbstractUserProfileTag
{

    public CJournalRequest_TargetUser_profile(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    protected final com.bralatix.sdk.UserProfile getUserProfile(com.bralatix.sdk.sdl.Scope pScope)
    {
        // The profile is looked up from the scope again on each call, and null is given to the
        // helper as its third argument.
        return getObjectWithDefaultErrorHandling(
                pScope,
                () -> pScope.getCurrentJournalRequest().getTargetUser().getProfile(pScope.getContext()),
                null);
    }
}
