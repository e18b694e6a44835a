/*
 * Passes the id of the current journal request's user, turned into text, to the inherited write
 * helper along with the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_User_Id
        extends com.bralatix.sdk.sdl.Tag
{

    public CJournalRequest_User_Id(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    public final void eval(com.bralatix.sdk.sdl.Scope pScope, java.io.PrintWriter pWriter)
    {
        // String.valueOf turns the id into text before the helper sees it, so an id of 42 becomes
        // "42".
        writeNonEmptyWithDefaultErrorHandling(
                pScope,
                pWriter,
                () -> String.valueOf(pScope.getCurrentJournalRequest().getUser().getId()));
    }
}
