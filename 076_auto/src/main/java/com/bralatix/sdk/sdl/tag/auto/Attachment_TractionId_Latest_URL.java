package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The URL of the latest version of current attachment,
 * the macro <code>${attachment.latest.url}</code> is a more concise alias.
 *
 * @macro $attachment.tractionId.latest.url
 */
public final class Attachment_TractionId_Latest_URL extends Tag
{
    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {      
            // The URL comes from the scope's current URL generator; the context is used only to
            // resolve the latest version.
            write_if_not_null( pOut, pScope.getCurrentAttachment().getTractionId().
                getLatest( pScope.getContext() ).
                getURL( pScope.getCurrentUrlGenerator() ) );
        }
        catch ( NullPointerException npe )
        {
            // Nothing is written when the chain fails; the PrintWriter is left untouched.
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
