package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Verbose access to the member EntryRef that refers to the first version of the current attachment.
 *
 * @macro $attachment.tractionId.original
 */
public final class Attachment_TractionId_Original extends Tag
{
    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // The original is read from the tractionId without the context, unlike the latest
            // lookup, and its string form is written.
            write_if_not_null( pOut, String.valueOf(
                    pScope.getCurrentAttachment().getTractionId().getOriginal() ) );
        }
        catch ( NullPointerException npe )
        {
            // Nothing is written when the attachment or its tractionId is null.
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
