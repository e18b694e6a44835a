/*
 * Passes the name of the current journal request's target user, with the output writer, to the
 * write helper inherited from Tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_TargetUser_Name
        extends com.bralatix.sdk.sdl.Tag
{

    public CJournalRequest_TargetUser_Name(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    public final void eval(com.bralatix.sdk.sdl.Scope pScope, java.io.PrintWriter pWriter)
    {
        // The lookup is passed as a lambda, so the inherited helper decides when the chain of
        // calls runs.
        writeNonEmptyWithDefaultErrorHandling(
                pScope,
                pWriter,
                () -> pScope.getCurrentJournalRequest().getTargetUser().getName());
    }
}
