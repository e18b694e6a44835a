/*
 * Writes the status of the original version of the current attachment as text. The status lookup
 * needs the scope's context while getOriginal does not. A null link anywhere in the chain is
 * logged as a missing object instead of propagating.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The Status of the original attachment,
 * the macro <code>${attachment.original.status}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.status
 */
public final class Attachment_TractionId_Original_Status extends Tag
{
    public Attachment_TractionId_Original_Status(Configuration configuration) {
        super(configuration);
    }

    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            write_if_not_null( pOut, String.valueOf(
                    pScope.getCurrentAttachment().getTractionId().getOriginal().getStatus(  pScope.getContext() ) ) );
        }
        catch ( NullPointerException npe )
        {
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            // Any other runtime failure from the lookup is logged with a generic message, so eval
            // still returns normally.
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
