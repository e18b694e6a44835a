/*
 * Passes the target user's preferred email, looked up with the scope's context, to the inherited
 * write helper along with the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_TargetUser_PreferredEmail
        extends com.bralatix.sdk.sdl.Tag
{

    public CJournalRequest_TargetUser_PreferredEmail(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    public final void eval(com.bralatix.sdk.sdl.Scope pScope, java.io.PrintWriter pWriter)
    {
        // getPreferredEmail needs the scope's context, which is read at the same moment as the
        // current request.
        writeNonEmptyWithDefaultErrorHandling(
                pScope,
                pWriter,
                () -> pScope.getCurrentJournalRequest().getTargetUser().getPreferredEmail(pScope.getContext()));
    }
}
