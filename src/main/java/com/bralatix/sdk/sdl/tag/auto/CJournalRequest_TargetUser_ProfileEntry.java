/*
 * Supplies the profile entry of the current journal request's target user as the single entry for
 * the inherited normal-entry tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_TargetUser_ProfileEntry
        extends com.bralatix.sdk.query.tag.AbstractNormalEntryTag
{

    public CJournalRequest_TargetUser_ProfileEntry(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    protected final com.bralatix.sdk.Entry getSingleEntry(
            com.bralatix.sdk.sdl.Scope pScope,
            com.bralatix.sdk.CJournalRequest pJournalRequest,
            com.bralatix.sdk.CJournalRequest pContext)
            throws com.bralatix.sdk.AuthenticationException,
                   com.bralatix.sdk.JournalException
    {
        // The user comes from the scope's current journal request, and pContext is handed to
        // getProfileEntry; the throws clause lets authentication and journal exceptions reach the
        // caller.
        return applyLoaderWithDefaultUnexpectedErrorHandling(
                pScope,
                () -> pScope.getCurrentJournalRequest().getTargetUser().getProfileEntry(pContext));
    }
}
