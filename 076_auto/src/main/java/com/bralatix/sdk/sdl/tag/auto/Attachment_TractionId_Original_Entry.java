package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The entry to which the original attachment belongs.
 * To obtain the Entry to which the current attachment belongs,
 * the macro <code>${attachment.entry}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.entry
 */
public final class Attachment_TractionId_Original_Entry extends Tag
{
    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // The entry returned for the original version is written in its string form.
            write_if_not_null( pOut, String.valueOf( pScope.getCurrentAttachment().getTractionId().getOriginal().getEntry() ) );
        }
        catch ( NullPointerException npe )
        {
            // Java requires this clause ahead of RuntimeException; with the order swapped the
            // class would not compile.
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
