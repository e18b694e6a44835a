package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Verbose access to the unique id (primary key) of the member EntryRef that refers to the latest version of the Entry.
 * To obtain the id of the latest version of the current attachment,
 * the macro <code>${attachment.latest.id}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.latest.id
 */
public final class Attachment_TractionId_Latest_Id extends Tag
{
    /**
     * An IOException from the writer propagates; runtime failures while resolving the latest
     * version are logged and nothing is written.
     */
    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            write_if_not_null( pOut, String.valueOf(
                    pScope.getCurrentAttachment().getTractionId().getLatest( pScope.getContext() ).getId() ) );
        }
        catch ( NullPointerException npe )
        {
            // This clause must stay before the RuntimeException one, since Java rejects a subclass
            // catch placed after its superclass.
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
