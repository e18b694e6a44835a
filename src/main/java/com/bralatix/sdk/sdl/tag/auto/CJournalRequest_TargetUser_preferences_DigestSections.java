/*
 * Supplies the digest sections from the target user's preferences, read with the scope's context,
 * to the inherited sections tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_TargetUser_preferences_DigestSections
        extends com.bralatix.sdk.query.tag.AbstractSectionsTag
{

    public CJournalRequest_TargetUser_preferences_DigestSections(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    protected final com.bralatix.sdk.view.SectionList getSections(com.bralatix.sdk.sdl.Scope pScope)
    {
        // The current journal request is read from the scope twice: once to reach the target user
        // and once as the argument to getDigestSections.
        return getObjectWithDefaultErrorHandling(
                pScope,
                () -> pScope.getCurrentJournalRequest().getTargetUser().getUserPreferences(pScope.getContext()).getDigestSections(pScope.getCurrentJournalRequest()),
                null);
    }
}
