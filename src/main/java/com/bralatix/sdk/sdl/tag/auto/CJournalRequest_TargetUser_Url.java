/*
 * Passes the target user's URL, produced with the scope's current URL generator, to the inherited
 * write helper along with the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class CJournalRequest_TargetUser_Url
        extends com.bralatix.sdk.sdl.Tag
{

    public CJournalRequest_TargetUser_Url(com.bralatix.sdk.Configuration pConfig)
    {
        super(pConfig);
    }

    // Methods
    @Override
    public final void eval(com.bralatix.sdk.sdl.Scope pScope, java.io.PrintWriter pWriter)
    {
        // The request and the URL generator both come from one scope, and both are read when the
        // helper runs the lambda.
        writeNonEmptyWithDefaultErrorHandling(
                pScope,
                pWriter,
                () -> pScope.getCurrentJournalRequest().getTargetUser().getUrl(pScope.getCurrentUrlGenerator()));
    }
}
