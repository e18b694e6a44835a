/*
 * Passes the start page from the target user's preferences, read with the scope's context, to the
 * inherited write helper along with the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_TargetUser_preferences_StartPage
        extends com.bralatix.sdk.sdl.Tag
{

    public CJournalRequest_TargetUser_preferences_StartPage(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    public final void eval(com.bralatix.sdk.sdl.Scope pScope, java.io.PrintWriter pWriter)
    {
        // The chain goes through the request, the target user and then the preferences, and all of
        // it runs inside the helper when the helper calls the lambda.
        writeNonEmptyWithDefaultErrorHandling(
                pScope,
                pWriter,
                () -> pScope.getCurrentJournalRequest().getTargetUser().getUserPreferences(pScope.getContext()).getStartPage());
    }
}
