/*
 * Writes, as text, the original version reached through the latest version of the current
 * attachment's tractionId. Failures are logged rather than written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * To obtain the Original version of this attachment,
 * the macro <code>${attachment.original}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.latest.original
 */
public final class Attachment_TractionId_Latest_Original extends Tag
{
    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            write_if_not_null( pOut, String.valueOf(
                    pScope.getCurrentAttachment().getTractionId().getLatest( pScope.getContext() ).getOriginal()
                ) );
        }
        catch ( NullPointerException npe )
        {
            // This catch must come before the RuntimeException one because NullPointerException is
            // its subclass. A null attachment, tractionId or latest version ends up here, and the
            // tag writes nothing.
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
