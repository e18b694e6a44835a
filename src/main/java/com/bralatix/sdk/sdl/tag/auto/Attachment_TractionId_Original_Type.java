/*
 * Writes the type of the original version of the current attachment, reached through its traction
 * id, as its String.valueOf text. Neither getOriginal nor getType takes the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The Type of the original version of attachment,
 * the macro <code>${attachment.original.type}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.type
 */
public final class Attachment_TractionId_Original_Type extends Tag
{
    public Attachment_TractionId_Original_Type(Configuration configuration) {
        super(configuration);
    }

    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            write_if_not_null( pOut,
                String.valueOf( pScope.getCurrentAttachment().getTractionId().getOriginal().getType() ) );
        }
        catch ( NullPointerException npe )
        {
            // This catches a null anywhere in the chain, such as a missing current attachment, and
            // the write is skipped in that case.
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
