package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The name of the latest version of this attachment,
 * the macro <code>${attachment.latest.name}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.latest.name
 */
public final class Attachment_TractionId_Latest_Name extends Tag
{
    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // The name is passed straight through without String.valueOf, so write_if_not_null
            // receives it exactly as returned.
            write_if_not_null( pOut,
                pScope.getCurrentAttachment().getTractionId().getLatest( pScope.getContext() ).getName() );
        }
        catch ( NullPointerException npe )
        {
            // A missing attachment, tractionId or latest version is logged here and the output
            // stays empty.
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
