/*
 * Writes the id of the original version referenced by the current attachment's tractionId,
 * converted to text. If that version cannot be reached, it logs a warning instead.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * @macro $attachment.tractionId.original.id
 */
public final class Attachment_TractionId_Original_Id extends Tag
{
    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // Unlike getLatest, getOriginal takes no scope context. Only the id reaches the
            // writer, already turned into text.
            write_if_not_null( pOut, String.valueOf(
                    pScope.getCurrentAttachment().getTractionId().getOriginal().getId() ) );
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
