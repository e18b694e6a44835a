package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The Fqid of the original attachment. To obtain the Fully Qualified ID of the original attachment,
 * the macro <code>${attachment.original.fqid}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.fqid
 */
public final class Attachment_TractionId_Original_Fqid extends Tag
{
    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // The fully qualified id of the original is written in its string form; this lookup
            // needs no context.
            write_if_not_null( pOut, String.valueOf( pScope.getCurrentAttachment().getTractionId().getOriginal().getFqid() ) );
        }
        catch ( NullPointerException npe )
        {
            // A null in the chain is logged as a missing object, and no text is written.
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
