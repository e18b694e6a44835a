package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The unique section id (primary key) of the Section to which the latest version of this attachment belongs.
 * To obtain the unique id of the section to which the current attachment belongs,
 * the macro <code>${attachment.sectionId}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.latest.sectionId
 */
public final class Attachment_TractionId_Latest_SectionId extends Tag
{
    public Attachment_TractionId_Latest_SectionId(Configuration configuration) {
        super(configuration);
    }

    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // The section id is passed without String.valueOf, so write_if_not_null receives the
            // value as returned.
            write_if_not_null( pOut,
                pScope.getCurrentAttachment().getTractionId().getLatest( pScope.getContext() ).
                getSectionId() );
        }
        catch ( NullPointerException npe )
        {
            // A null in the chain from current attachment to latest version is logged as a missing
            // object rather than as an unexpected error.
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
