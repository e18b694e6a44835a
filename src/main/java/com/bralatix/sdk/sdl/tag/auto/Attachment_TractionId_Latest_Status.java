package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The Status of the latest attachment. To obtain the status of the current attachment
 * the macro <code>${attachment.status}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.latest.status
 */
public final class Attachment_TractionId_Latest_Status extends Tag
{
    public Attachment_TractionId_Latest_Status(Configuration configuration) {
        super(configuration);
    }

    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // Status depends on the scope's context, which is passed both to getLatest and to
            // getStatus.
            write_if_not_null( pOut,  String.valueOf(
                    pScope.getCurrentAttachment().getTractionId().getLatest( pScope.getContext() ).
                    getStatus( pScope.getContext() )
                ) );
        }
        catch ( NullPointerException npe )
        {
            // This is the narrower type, so it must precede the RuntimeException clause; Java
            // rejects it after its superclass.
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
