/*
 * Writes the DOM id of the original version of the current attachment, reached through its
 * traction id, and hands it to write_if_not_null without conversion. A null attachment, traction
 * id or original is logged as a missing object, and the write is then skipped.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The DOM ID of the original attachment,
 * the macro <code>${attachment.original.domId}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.domId
 */
public final class Attachment_TractionId_Original_DomId extends Tag
{
    public Attachment_TractionId_Original_DomId(Configuration configuration) {
        super(configuration);
    }

    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            write_if_not_null( pOut, pScope.getCurrentAttachment().getTractionId().getOriginal().getDomId() );
        }
        catch ( NullPointerException npe )
        {
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            // This catch must stay after the NullPointerException catch, since a superclass catch
            // placed first would make that one unreachable and fail to compile.
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
