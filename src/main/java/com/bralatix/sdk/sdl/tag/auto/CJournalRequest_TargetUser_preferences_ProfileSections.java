/*
 * Supplies the profile sections from the target user's preferences, read with the scope's context,
 * to the inherited sections tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_TargetUser_preferences_ProfileSections
        extends com.bralatix.sdk.query.tag.AbstractSectionsTag
{

    public CJournalRequest_TargetUser_preferences_ProfileSections(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    protected final com.bralatix.sdk.view.SectionList getSections(com.bralatix.sdk.sdl.Scope pScope)
    {
        // Preferences are reached through getUserPreferences on every call, and null is the third
        // argument given to the helper.
        return getObjectWithDefaultErrorHandling(
                pScope,
                () -> pScope.getCurrentJournalRequest().getTargetUser().getUserPreferences(pScope.getContext()).getProfileSections(),
                null);
    }
}
