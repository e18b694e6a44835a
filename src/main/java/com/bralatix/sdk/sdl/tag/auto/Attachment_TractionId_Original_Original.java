/*
 * Writes the original of the current attachment's original version, reached through its traction
 * id, in its String.valueOf text form. A null link in the chain is logged as a missing object, and
 * other runtime errors get a generic warning; neither stops rendering.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * To obtain the original version of the current attachment,
 * the macro <code>${attachment.original.original}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.original
 */
public final class Attachment_TractionId_Original_Original extends Tag
{
    public Attachment_TractionId_Original_Original(Configuration configuration) {
        super(configuration);
    }

    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // Unlike the latest lookups, getOriginal takes no scope context, so only a null along
            // the chain can stop this expression.
            write_if_not_null( pOut, String.valueOf(
                    pScope.getCurrentAttachment().getTractionId().getOriginal().getOriginal() ) );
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
