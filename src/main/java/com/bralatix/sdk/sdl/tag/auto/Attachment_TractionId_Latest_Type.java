package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The Type of the latest version of attachment. To obtain the type of the current attachment
 * the macro <code>${attachment.type}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.latest.type
 */
public final class Attachment_TractionId_Latest_Type extends Tag
{
    public Attachment_TractionId_Latest_Type(Configuration configuration) {
        super(configuration);
    }

    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // Unlike status, the type is read without the context; only the latest lookup needs
            // it.
            write_if_not_null( pOut,  String.valueOf(
                    pScope.getCurrentAttachment().getTractionId().getLatest( pScope.getContext() ).getType()
                ) );
        }
        catch ( NullPointerException npe )
        {
            // A null at any step, or one thrown inside getType, ends here before anything reaches
            // pOut.
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
