package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The URL of the original version of current attachment,
 * the macro <code>${attachment.original.url}</code> is a more concise alias.
 *
 * @macro $attachment.tractionId.original.url
 */
public final class Attachment_TractionId_Original_URL extends Tag
{
    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // The URL is built by the scope's current URL generator; the original itself is found
            // without the context.
            write_if_not_null( pOut,
                pScope.getCurrentAttachment().getTractionId().getOriginal().getURL( pScope.getCurrentUrlGenerator() ) );
        }
        catch ( NullPointerException npe )
        {
            // An IOException from writing is not caught here and propagates to the caller.
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
