package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The unique section id (primary key) of the Section to which the original version of this attachment belongs.
 * To obtain the unique id of the section to which the current attachment belongs,
 * the macro <code>${attachment.sectionId}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.sectionId
 */
public final class Attachment_TractionId_Original_SectionId extends Tag
{
    public Attachment_TractionId_Original_SectionId(Configuration configuration) {
        super(configuration);
    }

    public final void eval( final Scope pScope, final PrintWriter pOut )
    throws IOException
    {
        try
        {
            // The section id is passed unconverted, so write_if_not_null receives it exactly as
            // the original version returns it.
            write_if_not_null( pOut,
                pScope.getCurrentAttachment().getTractionId().getOriginal().getSectionId() );
        }
        catch ( NullPointerException npe )
        {
            // This clause must stay ahead of the RuntimeException one; Java rejects a subclass
            // catch placed after its superclass.
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }
    }
}
