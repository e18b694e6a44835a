/*
 * Passes the name of the current journal request's user, not its target user, to the inherited
 * write helper along with the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_User_Name
        extends com.bralatix.sdk.sdl.Tag
{

    public CJournalRequest_User_Name(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    public final void eval(com.bralatix.sdk.sdl.Scope pScope, java.io.PrintWriter pWriter)
    {
        // The helper is given the lookup as a lambda and runs it itself.
        writeNonEmptyWithDefaultErrorHandling(
                pScope,
                pWriter,
                () -> pScope.getCurrentJournalRequest().getUser().getName());
    }
}
