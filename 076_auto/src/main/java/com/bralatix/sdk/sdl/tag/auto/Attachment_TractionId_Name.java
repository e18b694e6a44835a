package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The Name of the tractionId member of the current attachment.
 * Note this is not the same as the Name of the attachment itself.
 * The latter information may be obtained with <code>${attachment.tractionId.latest.name}</code>.
 *
 * @macro $attachment.tractionId.name
 */
public final class Attachment_TractionId_Name extends Tag
{
    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // This reads the name on the tractionId member itself; no version lookup and no
            // context are involved.
            write_if_not_null( pOut, pScope.getCurrentAttachment().getTractionId().getName() );
        }
        catch ( NullPointerException npe )
        {
            // A null current attachment or tractionId ends here, and nothing is written.
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
