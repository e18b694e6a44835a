/*
 * Writes, as text, the latest version found from the original version of the current attachment's
 * tractionId. If the chain fails, it logs a warning instead.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * @macro $attachment.tractionId.original.latest
 */
public final class Attachment_TractionId_Original_Latest extends Tag
{
    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // getLatest needs the scope context. An IOException from writing is not caught here
            // and propagates out of eval.
            write_if_not_null( pOut, String.valueOf(
                    pScope.getCurrentAttachment().getTractionId().getOriginal().getLatest( pScope.getContext() ) ) );
        }
        catch ( NullPointerException npe )
        {
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
