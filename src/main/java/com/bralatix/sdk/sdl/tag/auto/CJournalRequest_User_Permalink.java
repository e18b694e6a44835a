/*
 * Passes the user's permalink, built with the scope's current URL generator, to the inherited
 * write helper along with the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_User_Permalink
        extends com.bralatix.sdk.sdl.Tag
{

    public CJournalRequest_User_Permalink(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    public final void eval(com.bralatix.sdk.sdl.Scope pScope, java.io.PrintWriter pWriter)
    {
        // The URL generator and the request are both read from the scope when the helper runs the
        // lambda.
        writeNonEmptyWithDefaultErrorHandling(
                pScope,
                pWriter,
                () -> pScope.getCurrentJournalRequest().getUser().getPermalink(pScope.getCurrentUrlGenerator()));
    }
}
