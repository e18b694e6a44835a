/*
 * Renders the latest version found by walking from the current attachment through its traction id
 * and resolving latest twice, each time with the scope's context. Any null link in that chain is
 * logged as a missing object, so the tag writes nothing rather than breaking the page.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * To obtain the latest version of this attachment,
 * the macro <code>${attachment.latest}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.latest.latest
 */
public final class Attachment_TractionId_Latest_Latest extends Tag
{
    public Attachment_TractionId_Latest_Latest(Configuration configuration) {
        super(configuration);
    }

    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // Only an IOException from the write can escape to the caller, because both catches
            // below take runtime exceptions alone.
            write_if_not_null( pOut, String.valueOf(
                    pScope.getCurrentAttachment().getTractionId().getLatest( pScope.getContext() ).
                    getLatest( pScope.getContext() )
                ) );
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
