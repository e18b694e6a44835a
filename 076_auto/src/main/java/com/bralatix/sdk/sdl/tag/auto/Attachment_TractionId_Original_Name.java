/*
 * Writes the name of the original version referenced by the current attachment's tractionId. If
 * that version cannot be reached, it logs a warning instead.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The name of the original attachment,
 * the macro <code>${attachment.original.name}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.name
 */
public final class Attachment_TractionId_Original_Name extends Tag
{
    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // The name is passed without String.valueOf, so write_if_not_null receives exactly
            // what getName returns, including null.
            write_if_not_null( pOut, pScope.getCurrentAttachment().getTractionId().getOriginal().getName() );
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
